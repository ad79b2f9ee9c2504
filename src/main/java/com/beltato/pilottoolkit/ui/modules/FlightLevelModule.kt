/*
 * Renders a two-tab screen that relates flight levels in meters to altimeter values in feet, using
 * tables from the data package. FlightLevelModule owns the selected tab, the lookup text and the
 * lookup unit, and passes the last two down to LookupMode as value and callback pairs. Because
 * that state lives in the parent, typed input survives a switch to the other tab and back.
 * FLASMode keeps its direction toggles in its own remembered state, so those reset to both on
 * whenever that tab leaves composition. LookupMode filters metersToFeetTable by what the user
 * types. FLASMode filters chinaFLAS by membership in the eastbound and westbound RVSM sets.
 */
package com.beltato.pilottoolkit.ui.modules

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beltato.pilottoolkit.data.chinaFLAS
import com.beltato.pilottoolkit.data.chinaRVSMEastbound
import com.beltato.pilottoolkit.data.chinaRVSMWestbound
import com.beltato.pilottoolkit.data.metersToFeetTable
import com.beltato.pilottoolkit.ui.components.ResultCard
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme

/**
 * Direction colours are shared by the FLAS toggles, row text and legend. Internal visibility lets
 * other code in this module reuse them.
 */
internal val eastColor = Color(0xFF4DABF7)
internal val westColor = Color(0xFFF59F00)

@Composable
fun FlightLevelModule() {
    val colors = ToolkitTheme.colors
    // Tab keys are plain strings compared only against "lookup", so "flas", or any other value,
    // shows the FLAS table.
    var tab by remember { mutableStateOf("flas") }
    // Hoisted here rather than inside LookupMode so the typed text and unit outlive that
    // composable while the FLAS tab is shown.
    var inputValue by remember { mutableStateOf("") }
    var lookupMode by remember { mutableStateOf("meters") }

    Column {
        // Tab bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
        ) {
            // Each pair is a stored key and its visible label; tapping a cell writes its key into
            // tab, which also drives the highlight.
            listOf("flas" to "China FLAS", "lookup" to "Meters ↔ Feet").forEach { (key, label) ->
                val selected = tab == key
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(if (selected) colors.accent else colors.surfaceAlt)
                        .clickable { tab = key }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        color = if (selected) Color.White else colors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Only the exact key "lookup" selects the converter; every other tab value falls through
        // to FLASMode.
        if (tab == "lookup") {
            LookupMode(
                value = inputValue,
                onValueChange = { inputValue = it },
                mode = lookupMode,
                onModeChange = { lookupMode = it }
            )
        } else {
            FLASMode()
        }
    }
}

@Composable
private fun LookupMode(value: String, onValueChange: (String) -> Unit, mode: String, onModeChange: (String) -> Unit) {
    val colors = ToolkitTheme.colors
    // Parsed from the trimmed text. It is null for empty, non-numeric or out-of-Int-range input,
    // so "3500 " gives 3500 and "abc" gives null.
    val num = value.trim().toIntOrNull()

    // Keyed on value and mode; num is derived from value, so it needs no separate key. Matching is
    // a string prefix test, so typing "3" in meters mode keeps every row whose meters value begins
    // with the digit 3. Negative or unparseable input falls back to the whole table.
    val filteredTable = remember(value, mode) {
        if (num != null && num >= 0) {
            metersToFeetTable.filter { e ->
                val v = if (mode == "meters") e.meters else e.feet
                v.toString().startsWith(value.trim())
            }
        } else metersToFeetTable
    }

    // Takes the first table entry whose value in the active unit equals num exactly, or null when
    // nothing matches. The prefix filter above can still show rows when this is null.
    val exactMatch = remember(num, mode) {
        if (num == null) null
        else metersToFeetTable.find {
            if (mode == "meters") it.meters == num else it.feet == num
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = LocalTextStyle.current.copy(fontSize = 16.sp, fontFamily = FontFamily.Monospace),
            placeholder = { Text(if (mode == "meters") "Type meters..." else "Type feet...", color = colors.textMuted, fontSize = 14.sp) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        Row(
            modifier = Modifier.clip(RoundedCornerShape(6.dp))
        ) {
            listOf("meters" to "m", "feet" to "ft").forEach { (key, label) ->
                val selected = mode == key
                Box(
                    modifier = Modifier
                        .background(if (selected) colors.accent else colors.surfaceAlt)
                        .clickable { onModeChange(key); onValueChange("") }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(label, color = if (selected) Color.White else colors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // The large result card appears only for an exact hit; partial input shows just the filtered
    // list.
    if (exactMatch != null) {
        Spacer(Modifier.height(12.dp))
        ResultCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // "%,d" formats with the device's default locale, so 10000 shows as "10,000" under
                // an English locale.
                Text("${"%,d".format(exactMatch.meters)} m", color = colors.textSecondary, fontSize = 14.sp)
                Text("${"%,d".format(exactMatch.feet)} ft", color = colors.accent, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
    }

    Spacer(Modifier.height(12.dp))

    // A fixed height gives the LazyColumn a bounded size inside the surrounding Column.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(350.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(1.dp, colors.border)
    ) {
        LazyColumn {
            // The column header is the first lazy item, so it scrolls away with the rows rather
            // than staying pinned.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.surfaceAlt)
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text("METERS", modifier = Modifier.weight(1f), color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                    Text("FEET", color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                }
                HorizontalDivider(thickness = 2.dp, color = colors.border)
            }
            // Highlighting compares meters even in feet mode, so the row is found through the
            // matched entry's meters value whichever unit was typed.
            items(filteredTable) { e ->
                val isMatch = exactMatch != null && e.meters == exactMatch.meters
                Row(
                    modifier = Modifier
                        .background(if (isMatch) colors.accent.copy(alpha = 0.1f) else Color.Transparent)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    Text(
                        text = "%,d".format(e.meters),
                        modifier = Modifier.weight(1f),
                        color = if (isMatch) colors.accent else colors.text,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "%,d".format(e.feet),
                        color = if (isMatch) colors.accent else colors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = if (isMatch) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    Text(
        text = "GVIII-G700 Operating Manual Table 15. Values rounded to nearest 100 ft.\nDo not use for approach minima.",
        color = colors.textMuted,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )
}

/**
 * Lists the FLAS levels with an E or W tag for levels found in the eastbound or westbound RVSM
 * sets, and lets the user hide one direction at a time.
 */
@Composable
private fun FLASMode() {
    val colors = ToolkitTheme.colors
    // Both directions start enabled, so the first render shows the unfiltered list.
    var eastOn by remember { mutableStateOf(true) }
    var westOn by remember { mutableStateOf(true) }

    // A direction is shown when its toggle is on or the other one is off. With east off and west
    // on, showEast is false and showWest is true; with both off, both would be true.
    val showEast = eastOn || !westOn
    val showWest = westOn || !eastOn

    // When both are shown, the list is used as is. Otherwise, a level in the eastbound set is kept
    // only if east is shown, and a level in the westbound set only if west is shown. Levels in
    // neither set always stay. Eastbound is tested first, so a level in both sets follows the east
    // toggle.
    val flasList = remember(showEast, showWest) {
        if (showEast && showWest) chinaFLAS
        else chinaFLAS.filter { flas ->
            if (chinaRVSMEastbound.contains(flas.feet)) showEast
            else if (chinaRVSMWestbound.contains(flas.feet)) showWest
            else true
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(if (eastOn) eastColor.copy(alpha = 0.15f) else colors.surfaceAlt)
                .clickable {
                    // If west is already off, turning east off switches west back on, so the view
                    // flips to westbound instead of ending up with nothing selected.
                    eastOn = !eastOn
                    if (!eastOn && !westOn) westOn = true
                }
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("Eastbound 0°–179°", color = if (eastOn) eastColor else colors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(if (westOn) westColor.copy(alpha = 0.15f) else colors.surfaceAlt)
                .clickable {
                    // Mirror of the east handler: turning off the last enabled direction
                    // re-enables east.
                    westOn = !westOn
                    if (!westOn && !eastOn) eastOn = true
                }
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("Westbound 186°–359°", color = if (westOn) westColor else colors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    Spacer(Modifier.height(12.dp))

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(400.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(1.dp, colors.border)
    ) {
        LazyColumn {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.surfaceAlt)
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text("CLEARED (m)", modifier = Modifier.weight(1f), color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                    Text("SET (ft)", modifier = Modifier.weight(1f), color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                    Text("RVSM", color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                }
                HorizontalDivider(thickness = 2.dp, color = colors.border)
            }
            items(flasList) { flas ->
                val isEast = chinaRVSMEastbound.contains(flas.feet)
                val isWest = chinaRVSMWestbound.contains(flas.feet)
                // Rows in neither set get muted colour for the dash, while their numbers use the
                // normal text colour.
                val color = when { isEast -> eastColor; isWest -> westColor; else -> colors.textMuted }
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // Meters and feet are printed without grouping here, unlike the lookup table's
                    // "%,d" formatting.
                    Text("${flas.meters}", modifier = Modifier.weight(1f), color = if (isEast || isWest) color else colors.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                    Text("${flas.feet}", modifier = Modifier.weight(1f), color = if (isEast || isWest) color else colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Text(
                        text = when { isEast -> "E"; isWest -> "W"; else -> "—" },
                        color = color,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    // The legend repeats the toggle labels and colours so the E and W tags can be read without the
    // toggles.
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        Text("● E Eastbound 0°–179°", color = eastColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text("● W Westbound 186°–359°", color = westColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    Spacer(Modifier.height(4.dp))
    Text(
        text = "ATC clears flight level in meters. Set altimeter to corresponding feet value.\n" +
                "Onboard metric readout may differ from cleared value by up to 30 m due to rounding.\n" +
                "Do not use for approach minima.",
        color = colors.textMuted,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )
}
