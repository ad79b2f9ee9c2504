/*
 * Groups single-wheel and dual-wheel ESWL thresholds with a note.
 */
package com.beltato.pilottoolkit.data

data class EswlThresholds(
    val singleWheel: EswlThresholdEntry,
    val dualWheel: EswlThresholdEntry,
    val note: String
)
