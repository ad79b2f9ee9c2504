/*
 * Renders one row of a flight-level list in a lazy list. It shows an entry's meters on the left
 * and its feet on the right, then draws a divider under the row. The class is built with the full
 * entry list, the optional exact match and the theme colours, and it is then called once per row
 * index. The row whose meters value equals the exact match's meters is highlighted with the accent
 * colour and bold text.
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
import com.beltato.pilottoolkit.ui.theme.ToolkitColors

internal class FlightLevelItemContent(
    private val items: List<FlightLevelEntry>,
    private val exactMatch: FlightLevelEntry?,
    private val colors: ToolkitColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this lookup throws.
        val entry = items[index]
        // The match compares meters only, so every entry with that meters value is highlighted.
        // When exactMatch is null, no row is highlighted.
        val isMatch = exactMatch != null && entry.meters == exactMatch.meters
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isMatch) colors.accent.copy(alpha = 0.1f) else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "%,d".format(entry.meters),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                color = if (isMatch) colors.accent else colors.text,
                fontWeight = if (isMatch) FontWeight.Bold else FontWeight.Normal,
            )
            Text(
                text = "%,d".format(entry.feet),
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                color = if (isMatch) colors.accent else colors.text,
                fontWeight = if (isMatch) FontWeight.Bold else FontWeight.Normal,
            )
        }
        // The divider follows every row, including the last one.
        HorizontalDivider(color = colors.border)
    }
}
