package com.beltato.pilottoolkit.data

/**
 * Only maxRamp is required; minBew and mtow may be null when not set.
 */
data class WeightLimits(
    val minBew: Int? = null,   // minimum BEW
    val mtow: Int? = null,     // max takeoff weight
    val maxRamp: Int,          // max ramp weight
)
