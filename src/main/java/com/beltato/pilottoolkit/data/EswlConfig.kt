package com.beltato.pilottoolkit.data

/** ESWL formula parameters */
data class EswlConfig(
    val weightFactor: Double,
    val wheelFactor: Double
)
