/*
 * Lists two pavement systems, each carrying its own display label.
 */
package com.beltato.pilottoolkit.data

enum class PavementSystem(val label: String) {
    PCN("PCN"),
    PCR("PCR"),
}
