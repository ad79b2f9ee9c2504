/*
 * Provides the Material Menu icon as a reusable composable, tinted white and described as "Menu"
 * for accessibility.
 */
package com.beltato.pilottoolkit.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object PilotToolkitAppIcons {

    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "Menu",
            tint = Color.White,
        )
    }
}
