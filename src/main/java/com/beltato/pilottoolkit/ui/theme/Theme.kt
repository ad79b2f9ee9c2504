/*
 * Makes ToolkitTheme.colors resolve to the dark or light palette according to darkTheme, which
 * defaults to light.
 */
package com.beltato.pilottoolkit.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf

internal val LocalToolkitColors = compositionLocalOf { LightColors }

@Composable
fun PilotToolkitTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors
    CompositionLocalProvider(LocalToolkitColors provides colors) {
        // MaterialTheme receives only content, so its own color scheme stays at library defaults
        // whatever darkTheme is.
        MaterialTheme(content = content)
    }
}
