/*
 * Renders a pavement-strength calculator for one aircraft. The user enters a weight and an airport
 * strength number and picks a system, pavement type and subgrade. The screen then shows the
 * aircraft's classification number, an ESWL figure and a suitable-or-exceeded verdict. All inputs
 * are remembered Compose state inside PavementModule, so each edit recomposes and recalculates
 * everything. Aircraft that are not available get a read-only view of their ESWL thresholds and
 * nothing more. For the others, results appear only once the weight parses as positive and
 * checkWeightLimits does not block it; the formula is chosen from aircraft.pcn or aircraft.pcr,
 * narrowed by type then subgrade, evaluated and rounded up.
 */
package com.beltato.pilottoolkit.ui.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

import com.beltato.pilottoolkit.data.Aircraft
import com.beltato.pilottoolkit.data.Calculations
import com.beltato.pilottoolkit.data.PavementSystem
import com.beltato.pilottoolkit.data.PavementType
import com.beltato.pilottoolkit.data.SubgradeCategory
import com.beltato.pilottoolkit.data.checkWeightLimits
import com.beltato.pilottoolkit.ui.components.ClearButton
import com.beltato.pilottoolkit.ui.components.FieldLabel
import com.beltato.pilottoolkit.ui.components.ResultCard
import com.beltato.pilottoolkit.ui.components.ResultDivider
import com.beltato.pilottoolkit.ui.components.ResultRow
import com.beltato.pilottoolkit.ui.components.SegmentedSelector
import com.beltato.pilottoolkit.ui.components.ToolkitTextField
import com.beltato.pilottoolkit.ui.components.UnavailableMessage
import com.beltato.pilottoolkit.ui.components.WarningBanner
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme

@Composable
fun PavementModule(aircraft: Aircraft) {
    // Text inputs are kept as raw strings and parsed on every recomposition, so a partial or
    // non-numeric entry just yields no result rather than an error.
    var weight by remember { mutableStateOf("") }
    // These selections are remembered without a key, so they keep their values when a different
    // aircraft is passed in; only the two text fields are reset below.
    var system by remember { mutableStateOf(PavementSystem.PCR) }
    var type by remember { mutableStateOf(PavementType.RIGID) }
    var sub by remember { mutableStateOf(SubgradeCategory.A) }
    var pcn by remember { mutableStateOf("") }

    // Keyed on aircraft.id, so it runs on first composition and again whenever the aircraft
    // changes, clearing the typed weight and airport number.
    LaunchedEffect(aircraft.id) { weight = ""; pcn = "" }

    val c = ToolkitTheme.colors
    val esw = aircraft.eswlThresholds

    // Depends on the selected system, so switching system can turn the formula inputs on or off
    // for the same aircraft: with only pcr data, PCR shows inputs and PCN shows the unavailable
    // message.
    val hasFormula = when (system) {
        PavementSystem.PCN -> aircraft.pcn != null
        PavementSystem.PCR -> aircraft.pcr != null
    }
    val hasEswl = aircraft.eswl != null
    // ACN pairs with PCN and ACR with PCR; acName names the aircraft-side number in labels and the
    // verdict, while label names the airport-side one.
    val acName = if (system == PavementSystem.PCN) "ACN" else "ACR"
    val label = system.label

    // Unavailable aircraft: show all available data
    if (!aircraft.available) {
        // Thresholds are fixed values from the aircraft data, not computed from a weight; "%,d"
        // adds grouping separators, so 45000 shows as 45,000 in a comma-grouping locale.
        if (esw != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(c.surfaceAlt)
                    .border(1.dp, c.border, RoundedCornerShape(8.dp))
                    .padding(16.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("ESWL Thresholds", color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(esw.singleWheel.label, color = c.textSecondary, fontSize = 13.sp)
                        Text("${"%,d".format(esw.singleWheel.value)} lbs", color = c.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(esw.dualWheel.label, color = c.textSecondary, fontSize = 13.sp)
                        Text("${"%,d".format(esw.dualWheel.value)} lbs", color = c.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(esw.note, color = c.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
            Spacer(Modifier.height(12.dp))
            // With thresholds present, the message says only the formulas are missing; the else
            // branch reports that no pavement data exists at all.
            UnavailableMessage("${aircraft.label} ACN/ACR formulas are not yet available.")
        } else {
            UnavailableMessage("${aircraft.label} pavement data is not yet available.")
        }
        // The early return keeps all inputs and results out of the view for unavailable aircraft.
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        ToolkitTextField(weight, { weight = it }, "Aircraft Weight (lbs)", "e.g. 73600", KeyboardType.Number)
        // Parsed once so the warning and the result block use the same value; an empty or invalid
        // entry gives null, which hides both.
        val weightLbs = weight.toDoubleOrNull()
        // A null return means no warning; a non-null one is shown, and if its blocksCalculation
        // flag is set the results below are suppressed as well.
        val limitWarning = if (weightLbs != null) checkWeightLimits(weightLbs, aircraft) else null
        if (limitWarning != null) {
            WarningBanner(limitWarning)
        }

        if (hasFormula) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) { FieldLabel("System")
                    // The tapped index is mapped back through entries, so labels and selection
                    // stay aligned by ordinal.
                    SegmentedSelector(PavementSystem.entries.map { it.label }, system.ordinal) { system = PavementSystem.entries[it] } }
                Column(Modifier.weight(1f)) {
                    ToolkitTextField(pcn, { pcn = it }, "Airport $label", "e.g. 55", KeyboardType.Number)
                } }
            FieldLabel("Pavement Type")
            SegmentedSelector(PavementType.entries.map { it.label }, type.ordinal) { type = PavementType.entries[it] }
            FieldLabel("Subgrade Strength")
            SegmentedSelector(SubgradeCategory.entries.map { it.shortLabel }, sub.ordinal) { sub = SubgradeCategory.entries[it] }
        } else {
            // The selector stays while the other system has a formula, so the user can switch back.
            if (aircraft.pcn != null || aircraft.pcr != null) {
                FieldLabel("System")
                SegmentedSelector(PavementSystem.entries.map { it.label }, system.ordinal) { system = PavementSystem.entries[it] }
            }
            UnavailableMessage("${aircraft.label} $acName formulas are not yet available.\nESWL calculation is available below.")
        }
        // Clears only the two text fields, matching the reset done on an aircraft change.
        ClearButton({ weight = ""; pcn = "" })

        // Zero or negative weights show nothing; a warning without blocksCalculation still lets
        // results appear alongside the banner.
        if (weightLbs != null && weightLbs > 0 && (limitWarning == null || !limitWarning.blocksCalculation)) {
            // The non-null assertion relies on hasEswl having checked aircraft.eswl in this same
            // composition.
            val eswlVal = if (hasEswl) Calculations.calculateESWL(weightLbs, aircraft.eswl!!) else null
            val acrVal = if (hasFormula) {
                // These assertions hold because hasFormula was computed from the same system
                // value.
                val f = when (system) {
                    PavementSystem.PCN -> aircraft.pcn!!
                    PavementSystem.PCR -> aircraft.pcr!!
                }
                val t = f.forType(type)
                val form = t.forCategory(sub)
                // The result is rounded up, not to nearest: 41.2 becomes 42, so the comparison
                // with the airport number leans toward exceeding.
                ceil(Calculations.evaluateFormula(form, weightLbs)).toInt()
            } else null
            // The error estimate follows the selected system and is printed only when a formula
            // was used.
            val estErr = when (system) {
                PavementSystem.PCN -> aircraft.pcnError
                PavementSystem.PCR -> aircraft.pcrError
            }

            ResultCard {
                if (acrVal != null) {
                    ResultRow("$acName (${type.label}, ${sub.label})", acrVal.toString())
                }
                // A computed ESWL takes priority; the fixed threshold rows appear only when there
                // is no ESWL formula but an ACN/ACR value exists.
                if (eswlVal != null) {
                    if (acrVal != null) ResultDivider()
                    ResultRow("ESWL", "%,.0f".format(eswlVal), "lbs")
                } else if (esw != null && acrVal != null) {
                    ResultDivider()
                    ResultRow("ESWL Single (${esw.singleWheel.label})", "%,d".format(esw.singleWheel.value), "lbs")
                    ResultRow("ESWL Dual (${esw.dualWheel.label})", "%,d".format(esw.dualWheel.value), "lbs")
                }

                val p = pcn.toDoubleOrNull()
                // The verdict needs both a computed value and a positive airport number; a blank
                // or zero entry skips it, which also keeps the percentage from dividing by zero.
                if (acrVal != null && p != null && p > 0) {
                    Spacer(Modifier.height(12.dp))
                    // Equality counts as suitable, so ACR 55 against 55 passes.
                    val suitable = acrVal <= p
                    val bg = if (suitable) c.accent.copy(alpha = 0.1f) else c.dangerBg
                    val border = if (suitable) c.accent.copy(alpha = 0.25f) else c.dangerBorder
                    val tc = if (suitable) c.accent else c.danger
                    val icon = if (suitable) "✅" else "⛔"
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(bg)
                            .border(1.dp, border, RoundedCornerShape(8.dp))
                            .padding(12.dp)
                    ) {
                        // Because p is a Double, this is not integer division. For ACR 60 against
                        // 50, (10 / 50) * 100 = 20%. toInt truncates, so 51 against 49 gives 4.08
                        // and shows 4%.
                        // p.toInt() only affects the display. An entry of 55.9 shows as 55, but
                        // the comparison used 55.9.
                        Text(
                            "$icon $acName $acrVal ${if (suitable) "≤" else ">"} $label ${p.toInt()} — " +
                                if (suitable) "Pavement is suitable." else "Pavement strength exceeded by ${((acrVal - p) / p * 100).toInt()}%. Operations may require approval or restriction.",
                            color = tc,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                if (eswlVal != null) {
                    // This line only displays the factors from aircraft.eswl; the number shown in
                    // the card comes from Calculations.calculateESWL.
                    Text(
                        "ESWL = ${"%,.0f".format(weightLbs)} × ${aircraft.eswl!!.weightFactor} ÷ ${aircraft.eswl.wheelFactor}",
                        color = c.textMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // The note appears whenever no ESWL value was computed, even if the threshold rows
                // above were skipped for lack of an ACN/ACR result.
                if (esw != null && eswlVal == null) {
                    Text(
                        esw.note,
                        color = c.textMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // Shown only alongside a formula result, since the estimate describes that
                // formula's accuracy for the selected system.
                if (hasFormula && estErr != null) {
                    Text(
                        "$acName est. error: $estErr",
                        color = c.textMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
