package com.beltato.pilottoolkit.data

/** Slope and intercept of a linear formula. */
data class LinearFormula(val slope: Double, val intercept: Double)
