package com.beltato.pilottoolkit.data

import kotlin.math.ceil
import kotlin.math.exp

object Calculations {

    /** Density in lb/gal at the given temperature, from specific gravity at 15°C. */
    fun astmDensityLbGal(sg15: Double, tempC: Double): Double {
        val kgl15 = sg15 * 1000.0
        val k0 = 346.4228
        val k1 = 0.4388
        val c = k0 / (kgl15 * kgl15) + k1 / kgl15
        // At 15°C the exponent is zero, so sg15 0.8 gives 800 / 1000 × 8.3454 ≈ 6.676 lb/gal.
        return (kgl15 * exp(-c * (tempC - 15.0) * (1.0 + 0.8 * c * (tempC - 15.0)))) / 1000.0 * LB_PER_GAL_PER_KGL
    }

    /** Round up to nearest 10. */
    fun roundUpToTen(value: Double): Int = (ceil(value / 10.0) * 10.0).toInt()

    /** ESWL = weightLbs × weightFactor / wheelFactor. */
    fun calculateESWL(weightLbs: Double, config: EswlConfig): Double =
        (weightLbs * config.weightFactor) / config.wheelFactor

    /** Calculate PCN or PCR: weight × slope + intercept. */
    fun evaluateFormula(formula: LinearFormula, weightLbs: Double): Double =
        (weightLbs * formula.slope) + formula.intercept

    /**
     * For example, 212°F becomes 100°C.
     */
    fun fahrenheitToCelsius(f: Double): Double = (f - 32.0) / 1.8

    /** Conversion factor from kg/L to lb/gal. */
    const val LB_PER_GAL_PER_KGL = 8.3454
}
