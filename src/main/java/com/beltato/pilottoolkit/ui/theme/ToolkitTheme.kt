/*
 * Gives composables read access to the palette provided by PilotToolkitTheme, or LightColors if
 * none is provided.
 */
package com.beltato.pilottoolkit.ui.theme

import androidx.compose.runtime.Composable

object ToolkitTheme {
    val colors: ToolkitColors
        @Composable get() = LocalToolkitColors.current
}
