package com.beltato.pilottoolkit.ui.modules

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.beltato.pilottoolkit.ui.theme.ToolkitColors
import kotlin.Pair

@Composable
private fun HistoryButtonLabel(colors: ToolkitColors) = Text("← History", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

private fun copyPassdownToClipboard(
    clipboardManager: ClipboardManager,
    passdown: Passdown,
    textCopied: MutableState<Boolean>
) {
    // Only the plain-text form of the passdown goes to the clipboard, with no styling.
    clipboardManager.setText(AnnotatedString(passdownToPlainText(passdown)))
    // Switches the copy label to "✓ Copied". Nothing in this file sets it back to false.
    textCopied.value = true
}

@Composable
private fun CopyButtonLabel(colors: ToolkitColors, textCopied: MutableState<Boolean>) = Text(
    if (textCopied.value) "✓ Copied" else "Copy",
    color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
)

private fun sendWithStaleCheck(
    passdown: Passdown,
    showStaleWarning: MutableState<Boolean>,
    context: Context,
    savedPassdowns: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown>
) {
    // This path runs the stale check before sending. showStaleWarning is passed in so the check
    // can raise the warning instead of sending.
    handleSendWithStaleCheck(showStaleWarning, context, savedPassdowns, selectedPassdown, passdown)
}

@Composable
private fun SendButtonLabel(colors: ToolkitColors) = Text("Send", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

private fun sendAfterDismiss(
    passdown: Passdown,
    showStaleWarning: MutableState<Boolean>,
    context: Context,
    savedPassdowns: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown>
) {
    // The warning is cleared first. handleSend is then called directly, so the stale check is not
    // repeated and the warning cannot be raised again for this send.
    showStaleWarning.value = false
    handleSend(context, savedPassdowns, selectedPassdown, passdown)
}

@Composable
private fun SendAnywayLabel(colors: ToolkitColors) = Text("Send Anyway", color = colors.warning, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

private fun updateDateAndSendAnyway(
    passdown: Passdown,
    context: Context,
    savedPassdowns: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown>,
    showStaleWarning: MutableState<Boolean>
) {
    // Used from the stale warning when the user picks the date-updating option. showStaleWarning
    // is passed along with the passdown.
    handleUpdateDateAndSend(context, savedPassdowns, selectedPassdown, showStaleWarning, passdown)
}

private fun hideSendWarning(showStaleWarning: MutableState<Boolean>) {
    showStaleWarning.value = false
}

@Composable
private fun CancelButtonLabel(colors: ToolkitColors) = Text("Cancel", color = colors.textMuted, fontSize = 12.sp)

private fun dialFboPhone(passdown: Passdown, context: Context) {
    // ACTION_DIAL only opens the dialer with the number filled in and places no call, so no call
    // permission is needed. The number goes through phoneToTel before it is put into the tel: URI.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phoneToTel(passdown.fboPhone)}"))
    // Ignored when no app can handle the dial intent
    try { context.startActivity(intent) } catch (e: Exception) {}
}

private fun editPassdown(
    passdown: Passdown,
    editingId: MutableState<String>,
    fboName: MutableState<String>,
    fboAddress: MutableState<String>,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    fboPhone: MutableState<String>,
    installDate: MutableState<String>,
    customNotes: MutableState<String>,
    extraRunNotes: MutableState<String>,
    editMode: MutableState<String>,
    singleLayers: MutableState<MutableList<Pair<String, String>>>,
    twoLayers: MutableState<MutableList<Pair<String, String>>>,
    threeLayers: MutableState<MutableList<Pair<String, String>>>,
    viewMode: MutableState<String>
) {
    handleEdit(editingId, fboName, fboAddress, contactName, contactPhone, fboPhone, installDate, customNotes, extraRunNotes, editMode, singleLayers, twoLayers, threeLayers, viewMode, passdown)
}

@Composable
private fun EditButtonLabel(colors: ToolkitColors) = Text("Edit", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

/**
 * Deleting takes two steps. This only sets the flag that shows the confirm action.
 */
private fun showDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) {
    showDeleteConfirm.value = true
}

@Composable
private fun DeleteButtonLabel(colors: ToolkitColors) = Text("Delete", color = colors.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

private fun confirmDelete(
    passdown: Passdown,
    context: Context,
    savedPassdowns: MutableState<List<Passdown>>,
    groupedPassdowns: MutableState<Map<String, List<String>>>,
    selectedPassdown: MutableState<Passdown>,
    viewMode: MutableState<String>
) {
    // Only passdown.id identifies what to delete.
    handleDelete(context, savedPassdowns, groupedPassdowns, selectedPassdown, viewMode, passdown.id)
}

@Composable
private fun ConfirmDeleteLabel(colors: ToolkitColors) = Text("Confirm Delete", color = colors.danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)

private fun hideDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) {
    showDeleteConfirm.value = false
}

@Composable
private fun CancelDeleteLabel(colors: ToolkitColors) = Text("Cancel", color = colors.textMuted, fontSize = 13.sp)
