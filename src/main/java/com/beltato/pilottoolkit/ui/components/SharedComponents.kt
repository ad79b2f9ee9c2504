/*
 * Shared Compose widgets for the toolkit's input forms and result panels, each reading its palette
 * from ToolkitTheme.colors when it composes. The inputs (text field, segmented selector, toggle
 * switch, clear button) keep no state of their own: they draw the value the caller passes in and
 * report changes through callbacks, so the caller must store the new value for the screen to
 * change. ResultCard is a padded column meant to hold ResultRow, ResultRowColored and
 * ResultDivider entries. WarningBanner maps a WeightWarning's level to the danger or warning
 * palette, and UnavailableMessage shows a neutral note instead.
 */
package com.beltato.pilottoolkit.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beltato.pilottoolkit.data.WarningLevel
import com.beltato.pilottoolkit.data.WeightWarning
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme

// ── Labeled text input ────────────────────────────────────────────────────────

@Composable
fun ToolkitTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    suffix: String? = null,
) {
    // The label row appears above the field only when label is non-empty, and the suffix sits
    // beside the label rather than inside the field; label "WEIGHT" with suffix "lbs" shows both
    // as a small header.
    val colors = ToolkitTheme.colors
    // An empty label drops the whole row, so a suffix passed with an empty label is never shown.
    if (label.isNotEmpty()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FieldLabel(label)
            if (suffix != null) {
                Spacer(Modifier.width(6.dp))
                Text(
                    suffix,
                    color = colors.textMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
    // The field always shows `value` exactly as passed, so typing only appears if onValueChange
    // writes the text back into the caller's state. keyboardType only picks which keyboard opens
    // and does not filter characters, so numeric callers still have to parse the string
    // themselves.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = {
            Text(
                placeholder,
                color = colors.textMuted,
                fontSize = 14.sp,
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            cursorColor = colors.accent,
            focusedBorderColor = colors.accent,
            unfocusedBorderColor = colors.border,
        ),
    )
}

/**
 * The bottom padding belongs to the label, so a caller can place it directly above any control
 * without adding its own spacer.
 */
@Composable
fun FieldLabel(text: String) {
    val colors = ToolkitTheme.colors
    Text(
        text = text,
        color = colors.textMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}

// ── Clear button ──────────────────────────────────────────────────────────────

@Composable
fun ClearButton(onClick: () -> Unit) {
    val colors = ToolkitTheme.colors
    // Filling the width makes the whole row under a form a tap target, not just the word.
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            "Clear",
            color = colors.textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ── Result presentation ───────────────────────────────────────────────────────

@Composable
fun ResultCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = ToolkitTheme.colors
    Card(
        colors = CardDefaults.cardColors(containerColor = colors.resultBg),
        border = BorderStroke(1.dp, colors.resultBorder),
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Because content runs in ColumnScope, the rows and dividers passed in stack vertically
        // inside the 20dp inner padding.
        Column(
            modifier = Modifier.padding(20.dp),
            content = content,
        )
    }
}

@Composable
fun ResultRow(label: String, value: String, unit: String? = null) {
    val colors = ToolkitTheme.colors
    // SpaceBetween pins the label to the left edge and the value-plus-unit group to the right
    // edge, however long either one is.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        // Bottom alignment sets the small 12sp unit on the lower edge of the 20sp value, so "1250"
        // followed by "ft" reads as one baseline-like group instead of a centered unit.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = colors.accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            if (unit != null) {
                Spacer(Modifier.width(4.dp))
                Text(unit, color = colors.textMuted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun ResultRowColored(label: String, value: String, color: Color) {
    val colors = ToolkitTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the passed color only when it equals colors.danger exactly. Any other
        // color, such as a warning tint, leaves the label in textSecondary and colors only the
        // value.
        Text(
            text = label,
            color = if (color == colors.danger) color else colors.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = value,
            color = color,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
fun ResultDivider() {
    val colors = ToolkitTheme.colors
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 10.dp),
        color = colors.border,
    )
}

// ── Segmented selection ───────────────────────────────────────────────────────

@Composable
fun SegmentedSelector(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    val colors = ToolkitTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, colors.border, RoundedCornerShape(8.dp)),
        horizontalArrangement = Arrangement.Start,
    ) {
        // Every option gets weight(1f), so three options each take a third of the width. A
        // selectedIndex that matches no index, such as -1, leaves every segment unhighlighted.
        options.forEachIndexed { i, label ->
            val selected = i == selectedIndex
            // Background and clickable come before padding, so both the tint and the touch area
            // cover the full padded segment, not only the text.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(if (selected) colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                    .clickable { onSelect(i) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (selected) colors.accent else colors.textMuted,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

// ── Warning / info banners ────────────────────────────────────────────────────

@Composable
fun WarningBanner(warning: WeightWarning) {
    val colors = ToolkitTheme.colors
    // Any level other than DANGER falls through to the warning palette, so bg, border, fg and icon
    // always come from the same palette.
    val bg = if (warning.level == WarningLevel.DANGER) colors.dangerBg else colors.warningBg
    val border = if (warning.level == WarningLevel.DANGER) colors.dangerBorder else colors.warningBorder
    val fg = if (warning.level == WarningLevel.DANGER) colors.danger else colors.warning
    val icon = if (warning.level == WarningLevel.DANGER) "⛔" else "⚠"

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The icon and message are joined in one Text, so the icon wraps together with long
        // messages instead of sitting in its own column.
        Text(
            text = "$icon ${warning.message}",
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun UnavailableMessage(message: String) {
    val colors = ToolkitTheme.colors
    // The surfaceAlt background and centered text set this note apart from both a result card and
    // a warning banner.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.surfaceAlt)
            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = colors.textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
}

// ── Toggle switch ────────────────────────────────────────────────────────────

@Composable
fun ToggleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    labelLeft: String,
    labelRight: String,
) {
    val colors = ToolkitTheme.colors
    // Which side is active is shown by the labels: labelLeft turns accent and bold when checked is
    // false, and labelRight when it is true.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            labelLeft,
            color = if (!checked) colors.accent else colors.textMuted,
            fontSize = 12.sp,
            fontWeight = if (!checked) FontWeight.Bold else FontWeight.Normal,
        )
        // Thumb and track use the same colors in both states, so the switch itself looks the same
        // either way and only the thumb position and the labels show the choice.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.height(24.dp),
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.accent,
                checkedTrackColor = colors.accent.copy(alpha = 0.25f),
                uncheckedThumbColor = colors.accent,
                uncheckedTrackColor = colors.accent.copy(alpha = 0.25f),
            ),
        )
        Text(
            labelRight,
            color = if (checked) colors.accent else colors.textMuted,
            fontSize = 12.sp,
            fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
