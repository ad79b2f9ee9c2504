/*
 * Describes one aircraft entry. Every block beyond id, label and availability defaults to null, so
 * callers must handle its absence.
 */
package com.beltato.pilottoolkit.data

data class Aircraft(
    val id: String,
    val label: String,
    val available: Boolean,
    val weightLimits: WeightLimits? = null,
    val eswl: EswlConfig? = null,
    val eswlThresholds: EswlThresholds? = null,
    val pcn: PavementFormulas? = null,
    val pcr: PavementFormulas? = null,
    val pcnError: String? = null,
    val pcrError: String? = null,
    val fuelBuckets: List<FuelBucket>? = null,
)
