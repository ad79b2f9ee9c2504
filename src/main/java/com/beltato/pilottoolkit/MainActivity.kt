/*
 * Starts the app: it calls DataLoader.init, then builds the Compose UI inside a theme driven by a
 * stored dark-mode flag. DataLoader.init runs before setContent, so it has returned before any
 * composable is created. Each toggle flips the flag and writes it back through saveDarkMode. A
 * file URI taken from the launch intent is passed down until the app reports it consumed.
 */
package com.beltato.pilottoolkit

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.beltato.pilottoolkit.data.DataLoader
import com.beltato.pilottoolkit.ui.PilotToolkitApp
import com.beltato.pilottoolkit.ui.getSavedDarkMode
import com.beltato.pilottoolkit.ui.saveDarkMode
import com.beltato.pilottoolkit.ui.theme.PilotToolkitTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        DataLoader.init(this)

        setContent {
            // Plain remember is enough here: after recreation the flag is read again from storage,
            // which every toggle keeps current.
            var darkMode by remember { mutableStateOf(getSavedDarkMode(this)) }
            // Read once from the launch intent; rememberSaveable keeps it across recompositions and
            // activity recreation, and clearing it to null stops the same file being handled twice.
            var sharedUri by rememberSaveable { mutableStateOf(extractImportUri(intent)) }
            PilotToolkitTheme(darkTheme = darkMode) {
                PilotToolkitApp(
                    isDarkMode = darkMode,
                    onToggleDarkMode = {
                        darkMode = !darkMode
                        saveDarkMode(this, darkMode)
                    },
                    sharedUri = sharedUri,
                    onSharedUriConsumed = { sharedUri = null },
                )
            }
        }
    }

    /**
     * VIEW intents carry the file as their data URI and SEND intents carry it as the EXTRA_STREAM
     * extra; a null intent or any other action yields null.
     */
    private fun extractImportUri(intent: Intent?): Uri? {
        if (intent == null) return null
        return when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
            else -> null
        }
    }
}
