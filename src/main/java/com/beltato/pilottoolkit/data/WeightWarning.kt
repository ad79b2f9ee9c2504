/*
 * Holds one weight warning: its severity level, its message text and whether it stops the
 * calculation.
 */
package com.beltato.pilottoolkit.data

data class WeightWarning(
    val level: WarningLevel,
    val message: String,
    val blocksCalculation: Boolean = false,
)
