/*
 * Shows the fuel burn for a chosen stage length. The buckets come from a supplied fuel profile or
 * from the aircraft's built-in data. A slider picks a bucket index, and a result card shows that
 * bucket's flight time and burn. A note then names where the data came from. When no buckets
 * exist, only an unavailable message is shown.
 */
package com.beltato.pilottoolkit.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beltato.pilottoolkit.data.Aircraft
import com.beltato.pilottoolkit.data.FuelProfile
import com.beltato.pilottoolkit.ui.components.FieldLabel
import com.beltato.pilottoolkit.ui.components.ResultCard
import com.beltato.pilottoolkit.ui.components.ResultRow
import com.beltato.pilottoolkit.ui.components.UnavailableMessage
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme
import kotlin.math.roundToInt

@Composable
fun FuelBucketsModule(aircraft: Aircraft, profile: FuelProfile? = null) {
    val colors = ToolkitTheme.colors
    // The aircraft's buckets are used only when profile?.buckets yields null. A profile with an
    // empty list does not fall back and shows the unavailable message instead.
    val buckets = profile?.buckets ?: aircraft.fuelBuckets

    if (buckets.isNullOrEmpty()) {
        UnavailableMessage(
            "${aircraft.label} fuel bucket data is not yet available.\n" +
            "Import a CSV or fuel profile via the menu."
        )
        return
    }

    // Selection resets when the aircraft or its buckets change (a new profile may be shorter)
    var selectedIndex by remember(aircraft.id, buckets) { mutableIntStateOf(0) }
    // The index is in range because the keyed remember resets it to 0 when buckets changes, and
    // the slider never goes past buckets.size - 1.
    val bucket = buckets[selectedIndex]

    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FieldLabel("Stage Length (hrs)")
        Slider(
            value = selectedIndex.toFloat(),
            onValueChange = { selectedIndex = it.roundToInt() },
            valueRange = 0f..(buckets.size - 1).toFloat(),
            steps = (buckets.size - 2).coerceAtLeast(0),
            colors = SliderDefaults.colors(
                thumbColor = colors.accent,
                activeTrackColor = colors.accent,
                inactiveTrackColor = colors.border,
            ),
        )

        ResultCard {
            // Both values are shown to one decimal place, so 2.25 becomes "2.3" or "2.2" depending
            // on how the formatter rounds.
            ResultRow("Flight Time", "${"%.1f".format(bucket.stageLength)} hr")
            ResultRow("Fuel Burn", "${"%.1f".format(bucket.fuelBurn)} lbs/hr")
        }

        // The note names the profile only when one was passed in.
        val note = if (profile != null)
            "Using \"${profile.name}\" profile. Verify against current company fuel schedules."
        else
            "Using built-in data. Verify against current company fuel schedules."
        Text(note, fontSize = 12.sp, color = colors.textMuted, lineHeight = 16.sp)
    }
}
