package com.beltato.pilottoolkit.ui.modules

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.beltato.pilottoolkit.ui.theme.ToolkitColors
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

enum class PassdownFilter { ALL, SENT, UNSENT }

data class Passdown(
    val id: String,
    // Header
    val date: String,               // Date (ISO)
    val registration: String,       // Registration
    val base: String,               // Base
    val destination: String,        // Destination
    // Crew
    val pic: String,                // PIC
    val sic: String,                // SIC
    val flightId: String,           // Flight ID
    // Outgoing CA
    val ca1: String,                // CA 1
    val ca1Phone: String,           // CA 1 phone
    // Incoming crew
    val oncomingPic: String = "",
    val oncomingSic: String = "",
    // Body
    val openDiscrepancies: String,  // Open discrepancies
    val oilMelNuisance: String,     // Oil and MEL and nuisance
    val keepInMind: String,         // Keep in mind / NOTAMs
    // Meta
    val savedAt: String,
    val sentAt: String
)

/**
 * Two passdowns with the same date and registration produce the same key.
 */
fun buildPassdownKey(p: Passdown): String =
    "PASSDOWN|${p.date}|${p.registration}"

/**
 * This export form uses descriptive keys and leaves out id, savedAt and sentAt, so a shared file
 * carries no record identity or timestamps.
 */
private fun passdownToJson(p: Passdown): JSONObject = JSONObject().apply {
    put("departDate", p.date)
    put("registration", p.registration)
    put("base", p.base)
    put("destination", p.destination)
    put("pic", p.pic)
    put("sic", p.sic)
    put("flightId", p.flightId)
    put("ca1", p.ca1)
    put("ca1Phone", p.ca1Phone)
    put("oncomingPic", p.oncomingPic)
    put("oncomingSic", p.oncomingSic)
    put("openDiscrepancies", p.openDiscrepancies)
    put("oilMelNuisance", p.oilMelNuisance)
    put("keepInMind", p.keepInMind)
}

/**
 * The encrypted file, when present, is the only source; a failed decrypt or parse returns an empty
 * list and never falls back to the preferences copy.
 */
fun getAllPassdowns(context: Context): List<Passdown> {
    val sakFile = StorageUtils.getSecureFile(context, "Passdown.sak")
    if (sakFile != null && sakFile.exists()) {
        return try {
            val jsonText = EncryptionHelper.decrypt(sakFile.readText())
            parsePassdownsJson(jsonText)
        } catch (e: Exception) { emptyList() }
    }
    // Older plain-text storage is read only when the encrypted file is absent.
    val prefs = context.getSharedPreferences("passdown_prefs", Context.MODE_PRIVATE)
    val raw = prefs.getString("passdown_list", null) ?: return emptyList()
    val list = parsePassdownsJson(raw)
    // Migration copies the raw preferences text into the encrypted file and then removes the
    // preferences key. If any step throws, the key stays and the next call tries again.
    if (sakFile != null) {
        try {
            sakFile.parentFile?.mkdirs()
            sakFile.writeText(EncryptionHelper.encrypt(raw))
            prefs.edit().remove("passdown_list").apply()
        } catch (_: Exception) {}
    }
    return list
}

fun savePassdownRecord(context: Context, p: Passdown) {
    val list = getAllPassdowns(context).toMutableList()
    val index = list.indexOfFirst { it.id == p.id }
    // A record with a matching id keeps its position; a new one goes to the front, so the list
    // stays newest first.
    if (index >= 0) list[index] = p else list.add(0, p)
    // The stored form uses the fieldNNN keys and keeps id, savedAt and sentAt, unlike
    // passdownToJson.
    val raw = list.joinToString(prefix = "[", postfix = "]") { existing ->
        buildString {
            append("{")
            appendJsonString("id", existing.id); append(",")
            appendJsonString("field101", existing.date); append(",")
            appendJsonString("field104", existing.registration); append(",")
            appendJsonString("field107", existing.base); append(",")
            appendJsonString("field110", existing.destination); append(",")
            appendJsonString("field116", existing.pic); append(",")
            appendJsonString("field119", existing.sic); append(",")
            appendJsonString("field122", existing.flightId); append(",")
            appendJsonString("field125", existing.ca1); append(",")
            appendJsonString("field128", existing.ca1Phone); append(",")
            appendJsonString("oncomingPic", existing.oncomingPic); append(",")
            appendJsonString("oncomingSic", existing.oncomingSic); append(",")
            appendJsonString("field131", existing.openDiscrepancies); append(",")
            appendJsonString("field134", existing.oilMelNuisance); append(",")
            appendJsonString("field137", existing.keepInMind); append(",")
            appendJsonString("savedAt", existing.savedAt); append(",")
            appendJsonString("sentAt", existing.sentAt)
            append("}")
        }
    }
    val slug = "${StorageUtils.slugTail(p.registration, 'M')}_${StorageUtils.slugDate(p.date)}"
    StorageUtils.writeSafe(context, StorageUtils.getFlightletFile("passdown", slug), raw)
}

fun passdownToPlainText(p: Passdown): String = buildString {
    appendLine("=== PASSDOWN ===")
    appendLine("Date: ${p.date}")
    appendLine("Registration: ${p.registration}")
    appendLine("Base: ${p.base}  Dest: ${p.destination}")
    appendLine("PIC: ${p.pic}  SIC: ${p.sic}")
    appendLine("Outgoing CA: ${p.ca1}")
    if (p.oncomingPic.isNotBlank()) appendLine("Oncoming PIC: ${p.oncomingPic}")
    if (p.oncomingSic.isNotBlank()) appendLine("Oncoming SIC: ${p.oncomingSic}")
    appendLine()
    appendLine("[OPEN DISCREPANCIES]")
    appendLine(p.openDiscrepancies)
    appendLine()
    appendLine("[OIL / MEL / NUISANCE]")
    appendLine(p.oilMelNuisance)
    appendLine()
    appendLine("[KEEP IN MIND]")
    appendLine(p.keepInMind)
}

private fun handleSend(
    context: Context,
    passdownList: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown?>,
    p: Passdown
) {
    try {
        // sentAt is recorded in UTC.
        val sentDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .also { it.timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        val updated = p.copy(sentAt = sentDate)
        // The record is saved with sentAt before the chooser opens, so it counts as sent even if
        // sharing is cancelled.
        savePassdownRecord(context, updated)
        passdownList.value = getAllPassdowns(context)
        selectedPassdown.value = updated

        val arr = JSONArray().apply { put(passdownToJson(updated)) }
        val jsonStr = arr.toString(2)
        // Only ASCII letters and digits survive, so "N-123AB" becomes "N123AB". The empty check
        // runs first, so a registration made only of symbols still ends up empty.
        val safeReg = updated.registration.ifEmpty { "NOREG" }.replace(Regex("[^A-Za-z0-9]"), "")
        val safeDate = updated.date.ifEmpty { "nodate" }.replace(Regex("[^0-9-]"), "")
        val filename = "PASSDOWN_${safeReg}_$safeDate.ptz"
        // Resending the same date and registration overwrites the same cache file.
        val file = File(context.cacheDir, filename)

        GZIPOutputStream(FileOutputStream(file)).use { it.write(jsonStr.toByteArray(Charsets.UTF_8)) }

        // The file must lie under a path the provider exposes, or this throws and the catch below
        // swallows it.
        val fileUri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        // Only fields containing "@" are used as addresses. The PIC goes in To and the rest in CC;
        // plain names are dropped.
        val toEmails = listOf(updated.pic).filter { it.contains("@") }.toTypedArray()
        val ccEmails = listOf(updated.sic, updated.ca1, updated.oncomingPic, updated.oncomingSic)
            .filter { it.contains("@") }.toTypedArray()
        val tailNumber = updated.registration.ifEmpty { "N/A" }
        val displayDate = formatDatePilot(updated.date)
        val subject = "Passdown — $displayDate — $tailNumber"
        val body = passdownToPlainText(updated)

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            putExtra(Intent.EXTRA_TITLE, filename)
            putExtra(Intent.EXTRA_EMAIL, toEmails)
            putExtra(Intent.EXTRA_CC, ccEmails)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            // The read grant covers URIs in clipData, which lets the receiving app open the
            // EXTRA_STREAM attachment.
            clipData = ClipData.newUri(context.contentResolver, filename, fileUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(sendIntent, "Send Passdown"))
    } catch (e: Exception) {
        // Failures while saving, writing or sharing are silently ignored
    }
}

private fun handleSendWithStaleCheck(
    staleWarningShown: MutableState<Boolean>,
    context: Context,
    passdownList: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown?>,
    p: Passdown
) {
    val today = todayDate()
    // An empty date sends at once. Otherwise the date must equal todayDate() exactly, so both need
    // the same format.
    if (p.date.isNotEmpty() && p.date != today) {
        staleWarningShown.value = true
    } else {
        handleSend(context, passdownList, selectedPassdown, p)
    }
}

private fun handleUpdateDateAndSend(
    context: Context,
    passdownList: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown?>,
    staleWarningShown: MutableState<Boolean>,
    p: Passdown
) {
    val today = todayDate()
    // No time zone is set, so savedAt uses the device zone, not UTC like sentAt.
    val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
    val updated = p.copy(date = today, savedAt = now)
    savePassdownRecord(context, updated)
    passdownList.value = getAllPassdowns(context)
    selectedPassdown.value = updated
    staleWarningShown.value = false
    // The record is saved twice: once here with the new date, then again inside handleSend with
    // sentAt.
    handleSend(context, passdownList, selectedPassdown, updated)
}

private fun exportBatchPtz(context: Context, list: List<Passdown>) {
    try {
        val arr = JSONArray()
        list.forEach { arr.put(passdownToJson(it)) }
        val jsonStr = arr.toString(2)
        val uniqueTails = list.map { it.registration }.filter { it.isNotEmpty() }.distinct()
        // One distinct non-empty registration names the file. Otherwise the record count is used,
        // including blank-registration records, for example "3records".
        val tailLabel = if (uniqueTails.size == 1) uniqueTails[0].replace(Regex("[^A-Za-z0-9]"), "")
                        else "${list.size}records"
        // ISO yyyy-MM-dd strings sort alphabetically in date order, so first and last give the
        // covered range.
        val dates = list.map { it.date }.filter { it.isNotEmpty() }.sorted()
        // Two or more dates give "first_last". One date gives that date alone, and none gives
        // "nodate".
        val dateLabel = if (dates.size >= 2) "${dates.first()}_${dates.last()}" else dates.firstOrNull() ?: "nodate"
        val filename = "PASSDOWN_BATCH_${tailLabel}_$dateLabel.ptz"

        val file = File(context.cacheDir, filename)
        GZIPOutputStream(FileOutputStream(file)).use { it.write(jsonStr.toByteArray(Charsets.UTF_8)) }

        val fileUri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            putExtra(Intent.EXTRA_TITLE, filename)
            clipData = ClipData.newUri(context.contentResolver, filename, fileUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Export Batch Passdown"))
    } catch (e: Exception) {
        // Failures while writing or sharing the batch are silently ignored
    }
}

private fun onHistoryClick(selectedTab: MutableState<String>) {
    selectedTab.value = "history"
}

@androidx.compose.runtime.Composable
private fun RowScope.historyLabel(
    theme: ToolkitColors,
    passdownList: MutableState<List<Passdown>>
) {
    Text("History (${passdownList.value.size})", color = theme.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

private fun onPicChange(pic: MutableState<String>, it: String) {
    pic.value = it
}

private fun onSicChange(sic: MutableState<String>, it: String) {
    sic.value = it
}

private fun onFlightIdChange(flightId: MutableState<String>, it: String) {
    flightId.value = it
}

private fun onRegistrationChange(registration: MutableState<String>, it: String) {
    registration.value = it
}

private fun onDateChange(date: MutableState<String>, it: String) {
    date.value = it
}

@androidx.compose.runtime.Composable
private fun datePlaceholder(theme: ToolkitColors) {
    Text("yyyy-mm-dd", color = theme.textMuted, fontSize = 13.sp)
}

private fun onBaseChange(base: MutableState<String>, it: String) {
    base.value = it
}

private fun onDestinationChange(destination: MutableState<String>, it: String) {
    destination.value = it
}

private fun onPhoneChange(phone: MutableState<String>, it: String) {
    phone.value = it
}

@androidx.compose.runtime.Composable
private fun phonePlaceholder(theme: ToolkitColors) {
    Text("e.g. (555) 555-0100", color = theme.textMuted, fontSize = 13.sp)
}

private fun onPhoneFocusChange(phone: MutableState<String>, state: FocusState) {
    // Formatting runs only when the field loses focus and holds non-blank text, so typing is never
    // reformatted mid-entry.
    if (!state.isFocused && phone.value.isNotBlank())
        phone.value = formatPhone(phone.value.trim())
}

private fun onOilMelNuisanceChange(oilMelNuisance: MutableState<String>, it: String) {
    oilMelNuisance.value = it
}

@androidx.compose.runtime.Composable
private fun oilPlaceholder(theme: ToolkitColors) {
    Text("Oil: _/_/_\nMEL: \nNuisances: ", color = theme.textMuted, fontSize = 13.sp)
}

private fun onKeepInMindChange(keepInMind: MutableState<String>, it: String) {
    keepInMind.value = it
}
