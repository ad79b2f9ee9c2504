/*
 * Describes one complete palette of named UI colors; being a data class, two palettes with the
 * same values compare equal.
 */
package com.beltato.pilottoolkit.ui.theme

import androidx.compose.ui.graphics.Color

data class ToolkitColors(
    val bg: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val text: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val border: Color,
    val accent: Color,
    val navBg: Color,
    val resultBg: Color,
    val resultBorder: Color,
    val danger: Color,
    val dangerBg: Color,
    val dangerBorder: Color,
    val warning: Color,
    val warningBg: Color,
    val warningBorder: Color,
)
