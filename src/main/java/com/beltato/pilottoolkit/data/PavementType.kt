/*
 * Two pavement types, each with a capitalized display label.
 */
package com.beltato.pilottoolkit.data

enum class PavementType(val label: String) {
    RIGID("Rigid"),
    FLEXIBLE("Flexible"),
}
