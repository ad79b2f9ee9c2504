/*
 * Bundles rigid and flexible SubgradeFormulas and returns one by PavementType.
 */
package com.beltato.pilottoolkit.data

/** Formulas for both pavement types. */
data class PavementFormulas(val rigid: SubgradeFormulas, val flexible: SubgradeFormulas) {
    /**
     * The when is exhaustive, so a new PavementType must be mapped here.
     */
    fun forType(type: PavementType): SubgradeFormulas = when (type) {
        PavementType.RIGID -> rigid
        PavementType.FLEXIBLE -> flexible
    }
}
