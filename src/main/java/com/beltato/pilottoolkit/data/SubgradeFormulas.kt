package com.beltato.pilottoolkit.data

/** Formulas for the four subgrade strength categories of one pavement type. */
data class SubgradeFormulas(
    val A: LinearFormula,
    val B: LinearFormula,
    val C: LinearFormula,
    val D: LinearFormula,
) {
    /**
     * The when covers every case, so a new SubgradeCategory needs a branch here.
     */
    fun forCategory(category: SubgradeCategory): LinearFormula = when (category) {
        SubgradeCategory.A -> A
        SubgradeCategory.B -> B
        SubgradeCategory.C -> C
        SubgradeCategory.D -> D
    }
}
