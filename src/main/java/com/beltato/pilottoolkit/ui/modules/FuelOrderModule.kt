/*
 * Converts a fuel order given by weight in pounds into order volumes in US gallons, liters and
 * imperial gallons, correcting the fuel ticket's 15°C density to the ambient temperature. All
 * inputs are Compose text state held in this one composable. Each recomposition reparses them into
 * Celsius temperature, specific gravity and pounds, then derives a single warning and the results
 * card from those values. The order weight can be typed directly, or auto-filled by a
 * LaunchedEffect from total required minus on board until the user edits it by hand. The
 * unit-toggle helpers rewrite the typed text so that it keeps its meaning when the unit changes.
 */
package com.beltato.pilottoolkit.ui.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

import com.beltato.pilottoolkit.data.Calculations
import com.beltato.pilottoolkit.ui.components.ClearButton
import com.beltato.pilottoolkit.ui.components.FieldLabel
import com.beltato.pilottoolkit.ui.components.ResultCard
import com.beltato.pilottoolkit.ui.components.ResultDivider
import com.beltato.pilottoolkit.ui.components.ResultRow
import com.beltato.pilottoolkit.ui.components.ToggleSwitch
import com.beltato.pilottoolkit.ui.components.ToolkitTextField
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme
import java.util.Locale

@Composable
fun FuelOrderModule(primaryUnit: String = "usgal") {
    val colors = ToolkitTheme.colors
    var tempInput by remember { mutableStateOf("") }
    var totalInput by remember { mutableStateOf("") }
    var onBoardInput by remember { mutableStateOf("") }
    var fuelInput by remember { mutableStateOf("") }
    var fuelManual by remember { mutableStateOf(false) }
    var tempIsF by remember { mutableStateOf(false) }
    // The default text matches the default "lbgal" unit below, so the field starts out valid in
    // lb/gal.
    var fuelDensityInput by remember { mutableStateOf("6.76") }
    // Only "lbgal" is converted anywhere in this file; "sg" and "kgl" values are used as the same
    // number, as specific gravity.
    var densityUnit by remember { mutableStateOf("lbgal") }   // "sg" | "kgl" | "lbgal"

    // Auto-fill the fuel order from total required minus on board, unless edited by hand
    LaunchedEffect(totalInput, onBoardInput, fuelManual) {
        // While fuelManual is true the typed order is left alone. Editing total or on board sets
        // it back to false, which re-keys and reruns this effect.
        if (fuelManual) return@LaunchedEffect
        val total = totalInput.toDoubleOrNull()
        // If either field is empty or does not parse, fuelInput keeps its last value rather than
        // being cleared.
        val onBoard = onBoardInput.toDoubleOrNull()
        if (total != null && onBoard != null) {
            val diff = total - onBoard
            // The difference is truncated to whole pounds, and a shortfall of zero or less becomes
            // "0". For example, 12000 minus 7000.9 gives 4999.1 and fills "4999", while 7000 minus
            // 12000 fills "0".
            fuelInput = if (diff > 0.0) diff.toLong().toString() else "0"
        }
    }

    // This is a var so that a Fahrenheit entry can be replaced by its Celsius value. Every check
    // and calculation below works in Celsius.
    var tempC = tempInput.toDoubleOrNull()
    val fuelLbs = fuelInput.toDoubleOrNull()
    val densityRaw = fuelDensityInput.toDoubleOrNull()
    if (tempC != null && tempIsF) {
        tempC = Calculations.fahrenheitToCelsius(tempC)
    }
    // Density is normalized to specific gravity so that the spec limits and the ASTM correction
    // need only one unit. A null result suppresses both the density warnings and the results.
    val densitySg = if (densityRaw != null) {
        if (densityUnit == "lbgal") densityRaw / Calculations.LB_PER_GAL_PER_KGL else densityRaw
    } else {
        null
    }

    // This checks only that both fields are non-empty, not that they parse, and it drives the "←
    // calculated" tag and the tinted field styling.
    val isCalculated = !fuelManual && totalInput.isNotEmpty() && onBoardInput.isNotEmpty()

    // The level must be exactly "danger" to get the danger styling in the banner; any other value
    // renders as a warning.
    data class FuelWarning(val level: String, val msg: String)  // "danger" | "warning"

    // The branches are tried in order, so only one banner shows and temperature warnings win over
    // density ones. For example, -45°C with a density of 0.770 SG shows only the freeze-point
    // danger. Limits apply to the converted Celsius value and to SG, whatever units are displayed.
    val warning = when {
        tempC != null && tempC < -40.0 ->
            FuelWarning("danger", "Temperature is below −40°C. Approaching Jet-A freeze point.")
        tempC != null && tempC > 55.0 ->
            FuelWarning("warning", "Temperature is above +55°C. Verify conditions.")
        densitySg != null && densitySg < 0.775 ->
            FuelWarning("warning", "Density ${"%.3f".format(densitySg)} SG is below Jet-A minimum spec (0.775).")
        densitySg != null && densitySg > 0.84 ->
            FuelWarning("warning", "Density ${"%.3f".format(densitySg)} SG is above Jet-A maximum spec (0.840).")
        else -> null
    }

    /** Computed fuel results shown in the result card. */
    data class FuelResults(
        val usGal: Int,
        val impGal: Int,
        val liters: Int,
        val refDensityLbGal: String,   // e.g. "6.760"
        val correctedLbGal: String,    // e.g. "6.830"
        val tempCDisplay: Int,
    )

    // Results need a parsed temperature, a parsed density and an order above zero pounds, so an
    // order of "0" shows no card.
    val results = if (tempC != null && fuelLbs != null && fuelLbs > 0.0 && densitySg != null) {
        val astmDensityLbGal = Calculations.astmDensityLbGal(densitySg, tempC)
        /**
         * Volume is the weight divided by the temperature-corrected density. For example, 5000 lb
         * at 6.80 lb/gal is about 735.3 US gal, then about 2783.4 L, then about 612.3 imperial
         * gal, shown as 740, 2790 and 620.
         */
        val usGalRaw = fuelLbs / astmDensityLbGal
        val litersRaw = usGalRaw * 3.78541
        /**
         * Each unit is rounded up separately from its unrounded value, so the three displayed
         * quantities need not convert exactly into one another.
         */
        FuelResults(
            usGal = Calculations.roundUpToTen(usGalRaw),
            impGal = Calculations.roundUpToTen(litersRaw / 4.54609),
            liters = Calculations.roundUpToTen(litersRaw),
            refDensityLbGal = "%.3f".format(densitySg * Calculations.LB_PER_GAL_PER_KGL),
            correctedLbGal = "%.3f".format(astmDensityLbGal),
            tempCDisplay = tempC.toInt(),
        )
    } else {
        null
    }

    // The text is converted to the new unit and rounded to a whole degree. For example, 15°C
    // becomes 59°F and 59°F becomes 15°C, but 16°C becomes 61°F and then 16°C again only through
    // rounding. Unparsable text is kept, and only the flag flips.
    fun handleTempUnitToggle(toF: Boolean) {
        val t = tempInput.toDoubleOrNull()
        if (t != null) {
            tempInput = if (toF) Math.round(t * 1.8 + 32.0).toString()
                        else Math.round((t - 32.0) / 1.8).toString()
        }
        tempIsF = toF
    }

    fun handleDensityUnitChange(newUnit: String) {
        val d = fuelDensityInput.toDoubleOrNull()
        if (d != null) {
            val sg = if (densityUnit == "lbgal") d / Calculations.LB_PER_GAL_PER_KGL else d
            val converted = if (newUnit == "lbgal") sg * Calculations.LB_PER_GAL_PER_KGL else sg
            fuelDensityInput = if (newUnit == "lbgal") "%.2f".format(Locale.US, converted) else "%.3f".format(Locale.US, converted)
        }
        // The unit is updated last, because the conversion above reads the old densityUnit.
        densityUnit = newUnit
    }

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {

        // Ambient temperature
        Column {
            // The label, placeholder and toggle all read the same tempIsF flag, so they stay in
            // step with the converted text.
            FieldLabel("Ambient Temperature (${if (tempIsF) "°F" else "°C"})")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = tempInput,
                    onValueChange = { tempInput = it },
                    modifier = Modifier.weight(2f),
                    placeholder = { Text(if (tempIsF) "e.g. 59" else "e.g. 15", color = colors.textMuted, fontSize = 14.sp) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.text, unfocusedTextColor = colors.text,
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        cursorColor = colors.accent,
                        focusedBorderColor = colors.accent, unfocusedBorderColor = colors.border,
                    ),
                )
                Box(modifier = Modifier.weight(3f), contentAlignment = Alignment.CenterEnd) {
                    // The toggle goes through the handler rather than setting tempIsF directly, so
                    // the typed value is converted along with the unit.
                    ToggleSwitch(
                        checked = tempIsF,
                        onCheckedChange = { handleTempUnitToggle(it) },
                        labelLeft = "°C",
                        labelRight = "°F",
                    )
                }
            }
        }

        // Fuel density
        Column {
            FieldLabel("Fuel Density at 15°C")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = fuelDensityInput,
                    onValueChange = { fuelDensityInput = it },
                    modifier = Modifier.weight(2f),
                    placeholder = { Text(if (densityUnit == "lbgal") "e.g. 6.76" else "e.g. 0.810", color = colors.textMuted, fontSize = 14.sp) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.text, unfocusedTextColor = colors.text,
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        cursorColor = colors.accent,
                        focusedBorderColor = colors.accent, unfocusedBorderColor = colors.border,
                    ),
                )
                Box(modifier = Modifier.weight(3f), contentAlignment = Alignment.CenterEnd) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, colors.border, RoundedCornerShape(6.dp)),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The three-way selector calls handleDensityUnitChange even when the
                        // tapped unit is already selected.
                        listOf("sg" to "SG", "kgl" to "kg/L", "lbgal" to "lb/gal").forEach { (unit, label) ->
                            val selected = densityUnit == unit
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(if (selected) colors.accent else Color.Transparent)
                                    .clickable { handleDensityUnitChange(unit) }
                                    .padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(label, color = if (selected) Color.White else colors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
            // SG and kg/L share the same numeric range text, matching how they are treated as one
            // value in the calculations.
            Text("From fuel ticket. Jet-A spec: ${if (densityUnit == "lbgal") "6.47 – 7.01 lb/gal" else "0.775 – 0.840"}", color = colors.textMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
        }

        // Warning banner
        if (warning != null) {
            // Background, border, text colour and icon all switch on the same level string.
            val bg = if (warning.level == "danger") colors.dangerBg else colors.warningBg
            val border = if (warning.level == "danger") colors.dangerBorder else colors.warningBorder
            val text = if (warning.level == "danger") colors.danger else colors.warning
            val icon = if (warning.level == "danger") "⛔" else "⚠"
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .border(1.dp, border, RoundedCornerShape(8.dp))
                    .padding(12.dp),
            ) {
                Text("$icon ${warning.msg}", color = text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }

        // Total required + On board (side by side)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colors.surfaceAlt)
                .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("OPTIONAL — CALCULATE FUEL ORDER", color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Typing here clears fuelManual, so the order field returns to auto-fill from
                    // the two weights.
                    ToolkitTextField(
                        value = totalInput, onValueChange = { totalInput = it; fuelManual = false },
                        label = "Total Required (lbs)", placeholder = "e.g. 12000", keyboardType = KeyboardType.Number,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    ToolkitTextField(
                        value = onBoardInput, onValueChange = { onBoardInput = it; fuelManual = false },
                        label = "On Board (lbs)", placeholder = "e.g. 7000", keyboardType = KeyboardType.Number,
                    )
                }
            }
        }

        // Fuel weight field
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FieldLabel("Fuel Order (lbs)")
                if (isCalculated) {
                    Spacer(Modifier.width(8.dp))
                    Text("← calculated", color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.Normal)
                }
            }
            // Any edit to the order marks it manual, which stops the effect from overwriting it.
            // Only editing total or on board, or pressing Clear, restores auto-fill.
            OutlinedTextField(
                value = fuelInput,
                onValueChange = { fuelInput = it; fuelManual = true },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("e.g. 5000", color = colors.textMuted, fontSize = 14.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.text, unfocusedTextColor = colors.text,
                    focusedContainerColor = if (isCalculated) colors.accent.copy(alpha = 0.05f) else Color.Transparent,
                    unfocusedContainerColor = if (isCalculated) colors.accent.copy(alpha = 0.05f) else Color.Transparent,
                    cursorColor = colors.accent,
                    focusedBorderColor = colors.accent, unfocusedBorderColor = if (isCalculated) colors.accent.copy(alpha = 0.5f) else colors.border,
                ),
            )
        }

        // Clear keeps the chosen temperature and density units. It resets density to 0.810 SG,
        // expressed in the current unit, rather than to the initial 6.76 text.
        ClearButton(onClick = {
            tempInput = ""
            totalInput = ""
            onBoardInput = ""
            fuelInput = ""
            fuelManual = false
            fuelDensityInput = if (densityUnit == "lbgal") "%.2f".format(Locale.US, 0.810 * Calculations.LB_PER_GAL_PER_KGL) else "0.810"
        })

        if (results != null) {
            data class VolumeRow(val key: String, val label: String, val value: Int)

            // Show preferred unit as large hero, others smaller
            val rows = listOf(
                VolumeRow("usgal", "US Gallons", results.usGal),
                VolumeRow("liters", "Liters", results.liters),
                VolumeRow("impgal", "Imperial Gallons", results.impGal),
            )
            // If primaryUnit matches none of the keys, US gallons are used as the large figure.
            val preferred = rows.find { it.key == primaryUnit } ?: rows[0]
            val others = rows.filter { it.key != primaryUnit }

            ResultCard {
                Text("ORDER QUANTITIES (ROUNDED UP TO NEAREST 10)", color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                Spacer(Modifier.height(14.dp))
                // Primary unit — large
                ResultRow(preferred.label, "%,d".format(preferred.value))
                // Secondary units — smaller, lighter
                others.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(row.label, color = colors.textSecondary.copy(alpha = 0.65f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text("%,d".format(row.value), color = colors.accent.copy(alpha = 0.65f), fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                }
                // The divider separates the order quantities from the two densities that explain
                // them: the ticket value at 15°C and the value corrected to ambient temperature.
                ResultDivider()
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Reference density (15°C)", color = colors.textMuted, fontSize = 12.sp)
                    Text("${results.refDensityLbGal} lb/gal", color = colors.textMuted, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                }
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The corrected density is labelled with the truncated Celsius temperature,
                    // even when the temperature was entered in Fahrenheit.
                    Text("Corrected density (${results.tempCDisplay}°C)", color = colors.accent, fontSize = 12.sp)
                    Text("${results.correctedLbGal} lb/gal", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
