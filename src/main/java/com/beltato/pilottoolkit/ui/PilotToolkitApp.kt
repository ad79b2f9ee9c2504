/*
 * Builds the app's one screen: a header whose dropdown switches between Module entries, toggles
 * dark mode and, on the Buckets module, imports, exports or clears the chosen aircraft's fuel
 * profile, above a scrolling column that renders the chosen module. Screen state (module, open
 * menu, aircraft id, notice text, profile version) lives in remember, while the dark-mode flag
 * comes from the caller and is persisted through getSavedDarkMode and saveDarkMode. Every import
 * path, from either picker or from sharedUri, ends by setting a notice and bumping profileVersion,
 * so the remembered profile is read again. The notice appears at the top of the content, and a tap
 * dismisses it.
 */
package com.beltato.pilottoolkit.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltato.pilottoolkit.data.Aircraft
import com.beltato.pilottoolkit.data.DataLoader
import com.beltato.pilottoolkit.data.aircraftRegistry
import com.beltato.pilottoolkit.data.clearFuelProfile
import com.beltato.pilottoolkit.data.exportFuelProfileJSON
import com.beltato.pilottoolkit.data.getAircraftById
import com.beltato.pilottoolkit.data.getFuelProfile
import com.beltato.pilottoolkit.data.parseBucketCSV
import com.beltato.pilottoolkit.data.parseFuelProfileJSON
import com.beltato.pilottoolkit.data.saveFuelProfile
import com.beltato.pilottoolkit.ui.components.SegmentedSelector
import com.beltato.pilottoolkit.ui.components.UnavailableMessage
import com.beltato.pilottoolkit.ui.modules.CrosswindModule
import com.beltato.pilottoolkit.ui.modules.FlightLevelModule
import com.beltato.pilottoolkit.ui.modules.FuelBucketsModule
import com.beltato.pilottoolkit.ui.modules.FuelOrderModule
import com.beltato.pilottoolkit.ui.modules.HFModule
import com.beltato.pilottoolkit.ui.modules.PassdownModule
import com.beltato.pilottoolkit.ui.modules.PavementModule
import com.beltato.pilottoolkit.ui.modules.importPassdownPtz
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme
import java.io.IOException

/**
 * getSavedDarkMode and saveDarkMode must use the same file name and key, or the saved choice is
 * never found.
 */
private const val PREFS_NAME = "toolkit_settings"
private const val KEY_DARK_MODE = "dark_mode"

/** The dark-mode choice that saveDarkMode kept; light until the user first switches. */
fun getSavedDarkMode(context: Context): Boolean =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DARK_MODE, false)

/** Keeps the dark-mode choice for the next launch. */
fun saveDarkMode(context: Context, enabled: Boolean) {
    // apply() updates the in-memory preferences at once and writes to disk later, so a
    // getSavedDarkMode call straight after this already sees the new value.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DARK_MODE, enabled).apply()
}

/** Reads a picked or shared file whole; a provider that gives no stream is an error. */
private fun readBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot read file")

/**
 * The app shell: a header with the current module's title, a menu to every module, dark mode and
 * the chosen aircraft's fuel profile, and the module below. A file opened or shared into the app
 * is imported once, as a passdown archive or a fuel profile.
 */
@Composable
fun PilotToolkitApp(
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    sharedUri: Uri?,
    onSharedUriConsumed: () -> Unit,
) {
    // This one context serves preferences, file reads and profile storage, and is also handed to
    // PassdownModule.
    val context = LocalContext.current
    val colors = ToolkitTheme.colors
    // The screen opens on the first Module entry, and the choice survives recomposition only;
    // plain remember is lost when the activity is recreated.
    var module by remember { mutableStateOf(Module.entries.first()) }
    var menuOpen by remember { mutableStateOf(false) }
    // The first registered aircraft is chosen by default; an empty registry leaves this null,
    // which makes Pavement and Buckets show "No aircraft data loaded."
    var aircraftId by remember { mutableStateOf(aircraftRegistry.firstOrNull()?.id) }
    // Bumped whenever a stored profile changes, so the chosen aircraft's profile is read again.
    var profileVersion by remember { mutableIntStateOf(0) }
    // A null notice means no banner is shown.
    var notice by remember { mutableStateOf<String?>(null) }
    // The aircraft is looked up again on each recomposition, so an id that is no longer in the
    // registry gives null.
    val aircraft = aircraftRegistry.find { it.id == aircraftId }
    // Keyed on both values: for example, after an import moves profileVersion from 0 to 1,
    // getFuelProfile runs again for the same aircraftId.
    val profile = remember(aircraftId, profileVersion) { aircraftId?.let { getFuelProfile(context, it) } }

    // ── Fuel profile import ──
    fun importProfile(ac: Aircraft, uri: Uri, csv: Boolean) {
        // Both the success text and the catch text become the notice, so every attempt reports
        // something.
        notice = try {
            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
            val text = String(readBytes(context, uri))
            if (csv) {
                // Buckets are saved only when the parser returns them, but a non-null error
                // replaces the success text even when buckets were also saved.
                val (buckets, error) = parseBucketCSV(text)
                if (buckets != null) saveFuelProfile(context, ac.id, "Custom", buckets)
                error ?: "Fuel profile saved for ${ac.label}."
            } else {
                // The id inside the JSON is ignored here; the profile goes to the aircraft chosen
                // in the UI, unlike the shared-file path below.
                val (name, _, buckets) = parseFuelProfileJSON(text)
                saveFuelProfile(context, ac.id, name, buckets)
                "Fuel profile \"$name\" saved for ${ac.label}."
            }
        } catch (e: Exception) {
            "Import failed: ${e.message}"
        }
        // The version is bumped after every attempt, failed or not, so the profile is read again
        // either way.
        profileVersion++
    }
    // GetContent hands back a null uri when the user cancels, and a null uri imports nothing.
    val csvPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && aircraft != null) importProfile(aircraft, uri, csv = true)
    }
    // Uses the same contract as csvPicker; only the csv flag passed to importProfile differs.
    val jsonPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && aircraft != null) importProfile(aircraft, uri, csv = false)
    }

    // ── Files opened or shared into the app ──
    LaunchedEffect(sharedUri) {
        // The effect restarts for each new sharedUri value; a null value returns early without
        // calling onSharedUriConsumed.
        val uri = sharedUri ?: return@LaunchedEffect
        notice = try {
            val bytes = readBytes(context, uri)
            try {
                // Only an IOException from the passdown import falls through to the profile parse;
                // any other exception, or a failure of the fallback, reaches the outer catch.
                val result = importPassdownPtz(context, bytes.inputStream())
                "Imported ${result.imported} passdowns, skipped ${result.skipped} of ${result.total}."
            } catch (_: IOException) {
                // Not gzip, so not a .ptz archive: the other kind is a fuel profile.
                val (name, id, buckets) = parseFuelProfileJSON(String(bytes))
                // The aircraft comes from the id in the file, not from the UI choice, and the
                // label is looked up before saving, so a throwing lookup saves nothing.
                val label = getAircraftById(id).label
                saveFuelProfile(context, id, name, buckets)
                // The version is bumped so that the profile is re-read when the file's aircraft is
                // the one now chosen.
                profileVersion++
                "Fuel profile \"$name\" saved for $label."
            }
        } catch (e: Exception) {
            "Could not import the file: ${e.message}"
        }
        // This runs after the notice is set, whether the import succeeded or failed.
        onSharedUriConsumed()
    }

    Column(Modifier.fillMaxSize().background(colors.bg)) {
        // ── Header ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.navBg)
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box anchors the DropdownMenu to the menu button.
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    content = PilotToolkitAppIcons.menuIcon,
                )
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The current module's name is shown in bold, and each choice also closes the
                    // menu.
                    Module.entries.forEach { m ->
                        DropdownMenuItem(
                            text = { Text(m.label, fontWeight = if (m == module) FontWeight.Bold else FontWeight.Normal) },
                            onClick = { module = m; menuOpen = false },
                        )
                    }
                    HorizontalDivider()
                    // The item names the mode it switches to, so dark mode reads "Light Mode";
                    // AppShellTest relies on this text.
                    DropdownMenuItem(
                        text = { Text(if (isDarkMode) "Light Mode" else "Dark Mode") },
                        onClick = { onToggleDarkMode(); menuOpen = false },
                    )
                    // Profile actions appear only on the Buckets module, and only when an aircraft
                    // is chosen.
                    if (module == Module.BUCKETS && aircraft != null) {
                        HorizontalDivider()
                        DropdownMenuItem(
                            text = { Text("Import CSV for ${aircraft.label}") },
                            onClick = { csvPicker.launch("*/*"); menuOpen = false },
                        )
                        DropdownMenuItem(
                            text = { Text("Import Fuel Profile for ${aircraft.label}") },
                            onClick = { jsonPicker.launch("*/*"); menuOpen = false },
                        )
                        // Export and Clear appear only when a stored profile exists for this
                        // aircraft.
                        if (profile != null) {
                            DropdownMenuItem(
                                text = { Text("Export \"${profile.name}\" Profile") },
                                onClick = { exportFuelProfileJSON(context, aircraft.id, profile); menuOpen = false },
                            )
                            // After clearing, the version is bumped so the remembered profile is
                            // read again and these items update.
                            DropdownMenuItem(
                                text = { Text("Clear \"${profile.name}\" Profile") },
                                onClick = { clearFuelProfile(context, aircraft.id); profileVersion++; menuOpen = false },
                            )
                        }
                    }
                }
            }
            Column(Modifier.padding(start = 4.dp)) {
                // The header text follows the chosen module.
                Text(module.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(module.subtitle, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        }

        // ── Content ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tapping the banner sets notice to null, which hides it.
            notice?.let { text ->
                Text(
                    text,
                    color = colors.accent,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.resultBg)
                        .clickable { notice = null }
                        .padding(12.dp),
                )
            }
            // Each failed aircraft file is listed as "key.json (message)", for example "bad.json
            // (…)" in DataAndPavementTest.
            if (DataLoader.loadErrors.isNotEmpty()) {
                UnavailableMessage(
                    "Aircraft files not loaded: " +
                        DataLoader.loadErrors.entries.joinToString { "${it.key}.json (${it.value})" },
                )
            }
            // The aircraft selector is shown only for the two modules that take an aircraft.
            if (module == Module.PAVEMENT || module == Module.BUCKETS) {
                if (aircraft == null) {
                    UnavailableMessage("No aircraft data loaded.")
                } else {
                    // indexOf finds the chosen aircraft because it came from the same registry; a
                    // tapped index maps back to an id.
                    SegmentedSelector(
                        aircraftRegistry.map { it.label },
                        aircraftRegistry.indexOf(aircraft),
                    ) { aircraftId = aircraftRegistry[it].id }
                }
            }
            // When aircraft is null, Pavement and Buckets render nothing here, leaving only the
            // message above.
            when (module) {
                Module.PASSDOWN -> PassdownModule(context)
                Module.FUEL -> FuelOrderModule()
                Module.PAVEMENT -> aircraft?.let { PavementModule(it) }
                Module.CROSSWIND -> CrosswindModule()
                // The profile may be null and is passed on unchanged.
                Module.BUCKETS -> aircraft?.let { FuelBucketsModule(it, profile) }
                Module.FL -> FlightLevelModule()
                Module.HF -> HFModule()
            }
        }
    }
}
