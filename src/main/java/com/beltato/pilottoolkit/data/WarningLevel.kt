/*
 * Two severity levels; ordinal follows declaration order, WARNING before DANGER.
 */
package com.beltato.pilottoolkit.data

enum class WarningLevel {
    WARNING,
    DANGER,
}
