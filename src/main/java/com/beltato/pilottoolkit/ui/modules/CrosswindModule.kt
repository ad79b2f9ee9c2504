/*
 * Computes crosswind and headwind components for a runway from typed runway, wind and optional
 * gust values, and shows them in a result card. The three fields hold raw strings in remembered
 * state. Each recomposition reparses them, with parseWind splitting the wind digits into direction
 * and speed, and recomputes the components from the angle between the wind and the runway heading.
 * While focused, the wind field keeps only digits; when focus leaves, a slash is put after the
 * direction, and parseWind accepts either form.
 */
package com.beltato.pilottoolkit.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltato.pilottoolkit.ui.components.ClearButton
import com.beltato.pilottoolkit.ui.components.FieldLabel
import com.beltato.pilottoolkit.ui.components.ResultCard
import com.beltato.pilottoolkit.ui.components.ResultDivider
import com.beltato.pilottoolkit.ui.components.ResultRow
import com.beltato.pilottoolkit.ui.components.ResultRowColored
import com.beltato.pilottoolkit.ui.components.ToolkitTextField
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun CrosswindModule() {
    val colors = ToolkitTheme.colors

    // Raw text is kept so partial entries survive editing; the numbers below are derived from it
    // on every recomposition and are null when the text does not parse.
    var runwayInput by remember { mutableStateOf("") }
    var windInput by remember { mutableStateOf("") }
    var gustInput by remember { mutableStateOf("") }

    val runway = runwayInput.toDoubleOrNull()
    val wind = parseWind(windInput)
    val gust = gustInput.toDoubleOrNull()

    data class XWindResult(
        val crosswind: Int,
        val headwind: Int,
        val isTailwind: Boolean,
        val gustCrosswind: Int? = null,
        val gustHeadwind: Int? = null,
        val gustIsTailwind: Boolean = false
    )

    val result: XWindResult? = if (runway != null && wind != null) {
        val (windDir, windSpd) = wind
        // Values up to 36 are read as runway numbers and scaled to degrees, so 27 gives 270;
        // larger values are taken as a heading as typed.
        val rwyHdg = if (runway <= 36) runway * 10 else runway
        // Example: wind 280/25 on runway 27 gives a 10 degree angle, so cross is sin(10°)·25 ≈
        // 4.34, rounding to 4, and head is cos(10°)·25 ≈ 24.6, rounding to 25.
        val angleRad = (windDir - rwyHdg) * PI / 180.0
        // abs drops the sign, so the result gives the crosswind's strength but not the side it
        // comes from.
        val cross = abs(sin(angleRad) * windSpd)
        // Negative when the wind is behind the runway heading; the sign of the rounded value later
        // picks tailwind over headwind, so a pure crosswind's rounding residue reads as headwind.
        val head = cos(angleRad) * windSpd

        var gustCross: Int? = null
        var gustHead: Int? = null
        var gustIsTail = false
        // Gust components are only produced for a gust stronger than the steady speed; an equal,
        // weaker or unparsable gust leaves them null and keeps the gust rows hidden.
        if (gust != null && gust > windSpd) {
            gustCross = abs(gust * sin(angleRad)).roundToInt()
            gustHead = (gust * cos(angleRad)).roundToInt()
            // As with the steady wind, the tailwind flag follows the rounded value, so a residue
            // that rounds to zero counts as headwind.
            gustIsTail = gustHead < 0
        }

        // Headwind and tailwind share one signed field; the card shows its absolute value under
        // the label isTailwind picks. Wind 090/10 on runway 27 gives head −10, shown as Tailwind
        // 10 kts.
        XWindResult(
            crosswind = cross.roundToInt(),
            headwind = head.roundToInt(),
            isTailwind = head.roundToInt() < 0,
            gustCrosswind = gustCross,
            gustHeadwind = gustHead,
            gustIsTailwind = gustIsTail
        )
    } else null

    // Runs when the wind field loses focus: only digits are kept and a slash goes after the first
    // three, so 28025 becomes 280/25, while three or fewer digits stay bare.
    fun formatWindInput() {
        val d = windInput.replace(Regex("[^0-9]"), "")
        windInput = when {
            d.length <= 3 -> d
            else -> "${d.substring(0, 3)}/${d.substring(3)}"
        }
    }

    // Each edit strips non-digits, including the slash left by formatWindInput, and keeps at most
    // five digits, which leaves at most two digits of speed after the three of direction.
    fun handleWindInput(input: String) {
        windInput = input.replace(Regex("[^0-9]"), "").take(5)
    }

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        ToolkitTextField(
                value = runwayInput,
                onValueChange = { input ->
                    // Strip leading zeros while keeping at least one digit
                    runwayInput = input.replace(Regex("^0+(?=\\d)"), "")
                },
                label = "Runway (01–36 or heading)",
                placeholder = "e.g. 27 or 270",
                keyboardType = KeyboardType.Number
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel("Wind (dir/spd)")
                OutlinedTextField(
                        value = windInput,
                        onValueChange = { handleWindInput(it) },
                        modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged { if (!it.isFocused) formatWindInput() },
                        placeholder = {
                            Text(
                                    "e.g. 28025",
                                    fontSize = 14.sp,
                                    color = colors.textMuted
                            )
                        },
                        shape = RoundedCornerShape(8.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = colors.text,
                                unfocusedTextColor = colors.text,
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedBorderColor = colors.accent,
                                unfocusedBorderColor = colors.border,
                                cursorColor = colors.accent
                        )
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                ToolkitTextField(
                        value = gustInput,
                        onValueChange = { gustInput = it },
                        label = "Gust (kts)",
                        placeholder = "e.g. 25",
                        keyboardType = KeyboardType.Number,
                        suffix = "optional"
                )
            }
        }

        // Emptying the runway makes runway null, so result becomes null and the result card
        // disappears on the next recomposition.
        ClearButton {
            runwayInput = ""
            windInput = ""
            gustInput = ""
        }

        if (result != null) {
            ResultCard {
                val headDirection = if (result.isTailwind) "Tailwind" else "Headwind"
                val headColor = if (result.isTailwind) colors.danger else colors.text
                ResultRow(
                        label = "Crosswind",
                        value = "${result.crosswind} kts"
                )
                ResultRowColored(
                        label = headDirection,
                        value = "${abs(result.headwind)} kts",
                        color = headColor
                )

                // Both gust values are set together in the calculation, and checking both lets the
                // smart cast make them non-null for the rows below.
                if (result.gustCrosswind != null && result.gustHeadwind != null) {
                    ResultDivider()
                    val gustDirection =
                            if (result.gustIsTailwind) "Gust Tailwind"
                            else "Gust Headwind"
                    val gustHeadColor =
                            if (result.gustIsTailwind) colors.danger
                            else colors.text
                    ResultRow(
                            label = "Gust Crosswind",
                            value = "${result.gustCrosswind} kts"
                    )
                    ResultRowColored(
                            label = gustDirection,
                            value = "${abs(result.gustHeadwind)} kts",
                            color = gustHeadColor
                    )
                }
            }
        }
    }
}

/**
 * Splits wind text into direction and speed after removing slashes. The first three characters are
 * the direction and the rest the speed, so 280/25 gives (280.0, 25.0). Fewer than four characters,
 * or either part not a number, returns null, which hides the result.
 */
private fun parseWind(input: String): Pair<Double, Double>? {
    val clean = input.replace("/", "")
    if (clean.length < 4) return null
    val dir = clean.substring(0, 3).toDoubleOrNull() ?: return null
    val spd = clean.substring(3).toDoubleOrNull() ?: return null
    return Pair(dir, spd)
}
