package com.beltato.pilottoolkit.ui.modules

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.beltato.pilottoolkit.ui.theme.ToolkitColors

private fun handleImportCommit(
    previewRecords: List<Passdown>,
    context: Context,
    selectedIds: MutableState<Set<String>>,
    importPreview: MutableState<List<Passdown>?>,
    currentTabState: MutableState<String>,
    passdowns: MutableState<List<Passdown>>,
    lookups: MutableState<Map<String, List<String>>>,
    message: MutableState<Pair<String, String>?>
) {
    // Filtering the preview against the selection ignores any selected id that is not in this
    // preview, and keeps the preview's order.
    val selectedRecords = previewRecords.filter {
        selectedIds(selectedIds).contains(it.id)
    }
    // With nothing selected, the preview closes and the history tab opens, with no import and no
    // message.
    if (selectedRecords.isEmpty()) {
        setImportPreview(importPreview, null)
        setSelectedIds(selectedIds, setOf())
        setTab(currentTabState, "history")
    } else {
        // The message reports the count returned by the import, not the size of selectedRecords.
        val count = importSelectedPassdownRecords(context, selectedRecords)
        // Reloading both passdowns and lookups means history and suggestion lists include the
        // imported records once the tab switches.
        setPassdowns(passdowns, getAllPassdowns(context))
        // The whole lookup map is replaced, so only these four types remain in it.
        setLookups(lookups, mapOf(
            "registration" to getLookups(context, "registration"),
            "airport" to getLookups(context, "airport"),
            "fbo" to getLookups(context, "fbo"),
            "crew" to getLookups(context, "crew")
        ))
        setImportPreview(importPreview, null)
        setSelectedIds(selectedIds, setOf())
        // A count of 1 gives "Imported 1 passdown."; 0 or 3 gives "passdowns".
        setMessage(message, "success" to "Imported $count passdown${if (count != 1) "s" else ""}.")
        setTab(currentTabState, "history")
    }
}
/**
 * This leaves selectedIds as they were, unlike the empty-import path.
 */
private fun cancelPreview(importPreview: MutableState<List<Passdown>?>, currentTabState: MutableState<String>) {
    setImportPreview(importPreview, null)
    setTab(currentTabState, "history")
}
@Composable private fun PreviewCancelLabel(colors: ToolkitColors) =
    Text("← Cancel", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
/**
 * Duplicate ids collapse in the set, so the selection holds each id once.
 */
private fun selectAllIds(passdowns: List<Passdown>, selectedIds: MutableState<Set<String>>) = setSelectedIds(selectedIds, passdowns.map { it.id }.toSet())
@Composable private fun SelectAllLabel(colors: ToolkitColors) = Text("Select All", color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
private fun clearSelection(selectedIds: MutableState<Set<String>>) = setSelectedIds(selectedIds, setOf())
@Composable private fun SelectNoneLabel(colors: ToolkitColors) = Text("Select None", color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
// Row tap toggles: a currently selected record is removed, otherwise added.
private fun updateSelection(checked: Boolean, passdown: Passdown, selectedIds: MutableState<Set<String>>) = setSelectedIds(selectedIds, if (checked) selectedIds(selectedIds) - passdown.id else selectedIds(selectedIds) + passdown.id)
/**
 * Here checked is the new checkbox state: true adds the id and false removes it, the reverse of
 * updateSelection.
 */
private fun onRowCheckedChange(passdown: Passdown, selectedIds: MutableState<Set<String>>, checked: Boolean) =
    setSelectedIds(selectedIds, if (checked) selectedIds(selectedIds) + passdown.id else selectedIds(selectedIds) - passdown.id)

private fun confirmImport(
    previewRecords: List<Passdown>,
    context: Context,
    selectedIds: MutableState<Set<String>>,
    importPreview: MutableState<List<Passdown>?>,
    currentTabState: MutableState<String>,
    passdowns: MutableState<List<Passdown>>,
    lookups: MutableState<Map<String, List<String>>>,
    message: MutableState<Pair<String, String>?>
) = handleImportCommit(previewRecords, context, selectedIds, importPreview, currentTabState, passdowns, lookups, message)

/**
 * A count of 0 shows "Import", and 3 shows "Import (3)".
 */
@Composable private fun ImportButtonLabel(selectedCount: Int) = Text("Import${if (selectedCount > 0) " ($selectedCount)" else ""}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

private fun cancelImportFromButton(importPreview: MutableState<List<Passdown>?>, currentTabState: MutableState<String>) {
    setImportPreview(importPreview, null)
    setTab(currentTabState, "history")
}

@Composable private fun CancelImportLabel(colors: ToolkitColors) = Text("Cancel", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
private fun onHistoryBackClick(currentTabState: MutableState<String>) = setTab(currentTabState, "history")
@Composable private fun HistoryLabel(colors: ToolkitColors) = Text("← History", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
/**
 * The refresh after the delete keeps passdowns and lookups in step with storage.
 */
private fun deleteEntry(context: Context, type: String, value: String, passdowns: MutableState<List<Passdown>>, lookups: MutableState<Map<String, List<String>>>) {
    deleteLookup(context, type, value)
    refreshData(context, passdowns, lookups)
}
@Composable private fun DeleteEntryLabel(colors: ToolkitColors) = Text("✕", color = colors.danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
private fun showClearConfirm(clearConfirmVisible: MutableState<Boolean>) = setClearConfirmVisible(clearConfirmVisible, true)
@Composable private fun ClearAllLabel(colors: ToolkitColors) = Text("Clear All Saved Entries", color = colors.danger, fontSize = 12.sp)
/**
 * The confirm stays visible until storage is cleared and both states are reloaded.
 */
private fun clearAllEntries(context: Context, passdowns: MutableState<List<Passdown>>, lookups: MutableState<Map<String, List<String>>>, clearConfirmVisible: MutableState<Boolean>) {
    clearAllLookups(context)
    refreshData(context, passdowns, lookups)
    setClearConfirmVisible(clearConfirmVisible, false)
}
@Composable private fun ConfirmClearAllLabel(colors: ToolkitColors) = Text("Confirm Clear All", color = colors.danger, fontSize = 12.sp, fontWeight = FontWeight.Bold)
private fun hideClearConfirm(clearConfirmVisible: MutableState<Boolean>) = setClearConfirmVisible(clearConfirmVisible, false)
@Composable private fun CancelClearLabel(colors: ToolkitColors) = Text("Cancel", color = colors.textMuted, fontSize = 12.sp)
private fun readFlag(state: MutableState<Boolean>) = state.value
private fun writeFlag(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}
private fun onHistoryTabSelected(currentTabState: MutableState<String>) = setTab(currentTabState, "history")
