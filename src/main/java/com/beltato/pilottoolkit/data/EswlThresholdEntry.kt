package com.beltato.pilottoolkit.data

/** ESWL threshold value */
data class EswlThresholdEntry(
    val label: String,
    val value: Int,
    val unit: String = "lbs"
)
