/*
 * Draws one lazy-list row for a flight level entry, with meters and feet columns and a direction
 * label. The entry's feet value is looked up in chinaRVSMEastbound, then chinaRVSMWestbound. A
 * match sets the text color, bold weight, a faint background tint and an "E" or "W" label. Every
 * other entry uses plain theme colors, normal weight and no label. The caller supplies the shared
 * item list and an index into it.
 */
package com.beltato.pilottoolkit.ui.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beltato.pilottoolkit.data.FlightLevelEntry
import com.beltato.pilottoolkit.data.chinaRVSMEastbound
import com.beltato.pilottoolkit.data.chinaRVSMWestbound
import com.beltato.pilottoolkit.ui.theme.ToolkitColors

class FLASItemContent(
    private val items: List<Any?>,
    private val colors: ToolkitColors,
) {
    @Composable
    operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the element at index is not a FlightLevelEntry, and an index outside
        // the list throws too.
        val entry = items[index] as FlightLevelEntry
        val isE = entry.feet in chinaRVSMEastbound
        val isW = entry.feet in chinaRVSMWestbound
        val isChina = isE || isW
        // Eastbound is checked first, so a feet value that appears in both sets is styled and
        // labelled as eastbound.
        val textColor = if (isE) eastColor else if (isW) westColor else colors.text
        // The tint is the direction color at 8% alpha. Entries that match neither set stay
        // transparent.
        val rowBg = if (isE) eastColor.copy(alpha = 0.08f)
        else if (isW) westColor.copy(alpha = 0.08f) else Color.Transparent
        val dirLabel = if (isE) "E" else if (isW) "W" else ""
        // Uses default-locale digit grouping, so 8900 shows as "8,900" in an English locale.
        val fmt = { n: Int -> String.format("%,d", n) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(rowBg)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both numeric columns take weight 1f and split the spare width equally. The direction
            // label takes only the width it needs.
            Text(
                fmt(
                    entry.meters,
                ),
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = if (isChina) FontWeight.Bold else FontWeight.Normal
            )
            Text(
                fmt(
                    entry.feet,
                ),
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = if (isChina) FontWeight.Bold else FontWeight.Normal
            )
            Text(
                dirLabel,
                color = textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // A divider in the border color follows every row, including the last one.
        HorizontalDivider(color = colors.border)
    }
}
