package com.beltato.pilottoolkit.ui.modules

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltato.pilottoolkit.ui.theme.ToolkitColors

@Composable
// ---- Notes field ----
private fun ToolkitColors.notesPlaceholder() {
    Text("Anything else the next crew should know...",
        color = textMuted, fontSize = 13.sp)
}

private fun onLeftFieldChange(field: MutableState<String>, value: String) {
    field.value = value
}

private fun onRightFieldChange(field: MutableState<String>, value: String) {
    field.value = value
}

@Composable
// ---- Save / Clear / Import ----
private fun RowScope.saveButtonLabel(editingPassdownId: MutableState<String?>) {
    // A non-null editingPassdownId means an existing entry is loaded, so the label changes to
    // Update.
    Text(if (editingPassdownId.value != null) "Update Passdown" else "Save Passdown",
        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RowScope.clearButtonLabel(accent: ToolkitColors) {
    Text("Clear", color = accent.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// Lets the user pick a file of any type to import.
private fun launchImport(launcher: ManagedActivityResultLauncher<String, Uri>) {
    launcher.launch("*/*")
}

@Composable
private fun RowScope.importButtonLabel(accent: ToolkitColors) {
    Text("Import", color = accent.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// ---- Manage header ----
private fun startNewEntry(clearForm: () -> Unit, view: MutableState<String>) {
    // The form is cleared before the view switches to "form", so the reset is done by the time the
    // form is shown.
    clearForm()
    view.value = "form"
}

@Composable
private fun RowScope.newButtonLabel(accent: ToolkitColors) {
    Text("+ New", color = accent.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// ---- Filters ----
private fun onSearchChange(search: MutableState<String>, value: String) {
    search.value = value
}

private fun onFromDateChange(fromDate: MutableState<String>, value: String) {
    fromDate.value = value
}

@Composable
private fun fromHint(accent: ToolkitColors) {
    Text("From (yyyy-mm-dd)", color = accent.textMuted, fontSize = 12.sp)
}

private fun onToDateChange(toDate: MutableState<String>, value: String) {
    toDate.value = value
}

@Composable
private fun toHint(accent: ToolkitColors) {
    Text("To (yyyy-mm-dd)", color = accent.textMuted, fontSize = 12.sp)
}

@Composable
private fun RowScope.exportButtonLabel(filteredPasses: List<Passdown>, accent: ToolkitColors) {
    // The count comes from filteredPasses, so it follows the current search and date filters.
    Text("Export (${filteredPasses.size})", color = accent.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

private fun clearFilters(
    search: MutableState<String>,
    fromDate: MutableState<String>,
    toDate: MutableState<String>,
) {
    search.value = ""
    fromDate.value = ""
    toDate.value = ""
}

@Composable
private fun RowScope.clearFiltersLabel(accent: ToolkitColors) {
    Text("Clear", color = accent.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

// ---- Row & manage card ----
// Draws a 3dp bar in the given color along the left edge of the content.
private fun ContentDrawScope.drawAccentBar(accentColor: Color) {
    // The content is drawn first so the bar paints on top of it; reversing the two calls would let
    // the content cover the bar. 3dp is converted to pixels for the current density, and the bar
    // spans the full height.
    drawContent()
    drawRect(color = accentColor,
        topLeft = Offset.Zero, size = Size(3.dp.toPx(), size.height))
}

private fun openDetail(
    passdown: Passdown,
    selected: MutableState<Passdown>,
    expanded: MutableState<Boolean>,
    view: MutableState<String>,
) {
    // The selected entry is set before the view switches to "detail", so the detail view reads
    // this entry and not the previous one. The expanded flag is reset as well.
    selected.value = passdown
    expanded.value = false
    view.value = "detail"
}

private fun openManage(menuExpanded: MutableState<Boolean>, view: MutableState<String>) {
    // The menu is closed before leaving, so it is not still open if this view is shown again.
    menuExpanded.value = false
    view.value = "manage"
}

@Composable
private fun RowScope.manageLinkLabel(accent: ToolkitColors) {
    Text("Manage Saved Entries", color = accent.textMuted,
        fontSize = 12.sp, fontWeight = FontWeight.Normal)
}
