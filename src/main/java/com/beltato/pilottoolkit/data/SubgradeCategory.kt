/*
 * Four subgrade categories, A to D, each with full and short labels.
 */
package com.beltato.pilottoolkit.data

enum class SubgradeCategory(val label: String, val shortLabel: String) {
    A("A – High", "A High"),
    B("B – Medium", "B Med"),
    C("C – Low", "C Low"),
    D("D – Ultra Low", "D Ultra"),
}
