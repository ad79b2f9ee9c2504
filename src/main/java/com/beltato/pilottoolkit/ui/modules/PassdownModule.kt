/*
 * Stores passdown records, which are handover notes for the next crew of an aircraft, and per-type
 * suggestion lists as JSON strings in one private SharedPreferences file, and builds the Compose
 * screens that create, browse, send, export and import them. The record and lookup functions
 * rewrite the whole stored JSON string whenever they change it, so the screens reload through
 * getAllPassdowns and getLookups after each write instead of patching their own lists.
 * PassdownModule owns the form, archive and import state and switches between the Entry, Archive
 * and Import tabs. The archive opens a detail view, which shares a record as plain text with a
 * gzip-compressed .ptz JSON attachment, and a manage view for lookups and retention. The import
 * tab reads such .ptz files back, previews them against the stored IDs and saves the records the
 * user ticks, adding their names and places to the lookups. Records older than the retention
 * period are purged each time the module enters composition.
 */
package com.beltato.pilottoolkit.ui.modules

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.beltato.pilottoolkit.ui.components.FieldLabel
import com.beltato.pilottoolkit.ui.components.SegmentedSelector
import com.beltato.pilottoolkit.ui.components.UnavailableMessage
import com.beltato.pilottoolkit.ui.theme.LocalToolkitColors
import com.beltato.pilottoolkit.ui.theme.ToolkitColors
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════════════════
//  Passdown Module  —  storage, lookups, retention, phone helpers
// ═══════════════════════════════════════════════════════════════════════════════

private const val PREFS_NAME      = "passdown_storage"
/**
 * The record list is one JSON array string under this key, and every write replaces the whole
 * array.
 */
private const val KEY_PASSDOWNS   = "passdowns_json"
/**
 * Lookups are one JSON object that maps a type name (registration, airport, fbo or crew as used
 * here) to an array of strings.
 */
private const val KEY_LOOKUPS     = "lookups_json"
/**
 * Retention period in months, stored as an Int.
 */
private const val KEY_RETENTION   = "retention_months"

// ─── Storage helpers ──────────────────────────────────────────────────────────

private fun getPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

/**
 * Defaults to 12 when nothing has been saved. A value of zero or less turns purging off, because
 * purgeOldPassdowns returns at once for it.
 */
fun getRetentionMonths(context: Context): Int = getPrefs(context).getInt(KEY_RETENTION, 12)
/**
 * Stores any Int as given, including zero or negatives; PassdownManage calls this only when the
 * typed text parses as an Int. apply() updates the in-memory preferences at once and writes to
 * disk in the background.
 */
fun saveRetentionMonths(context: Context, months: Int) {
    getPrefs(context).edit().putInt(KEY_RETENTION, months).apply()
}

/**
 * Every field is written as a string. lastSentAt is left out while it is empty, and jsonToPassdown
 * restores a missing key as an empty string, so an unsent record round-trips unchanged.
 */
private fun passdownToJson(p: Passdown): JSONObject = JSONObject().apply {
    put("id", p.id)
    put("date", p.date)
    put("registration", p.registration)
    put("airport", p.airport)
    put("fbo", p.fbo)
    put("fboPhone", p.fboPhone)
    put("pic", p.pic)
    put("sic", p.sic)
    put("ca1", p.ca1)
    put("oncomingPic", p.oncomingPic)
    put("oncomingSic", p.oncomingSic)
    put("maintenance", p.maintenance)
    put("narrative", p.narrative)
    put("createdAt", p.createdAt)
    put("updatedAt", p.updatedAt)
    if (p.lastSentAt.isNotEmpty()) put("lastSentAt", p.lastSentAt)
}

/**
 * optString gives an empty string for any missing key, so a partial JSON object still builds a
 * Passdown. A record with an empty id is kept here and is only dropped by parsePtzStream on
 * import.
 */
private fun jsonToPassdown(j: JSONObject) = Passdown(
    id           = j.optString("id"),
    date         = j.optString("date"),
    registration = j.optString("registration"),
    airport      = j.optString("airport"),
    fbo          = j.optString("fbo"),
    fboPhone     = j.optString("fboPhone"),
    pic          = j.optString("pic"),
    sic          = j.optString("sic"),
    ca1          = j.optString("ca1"),
    oncomingPic  = j.optString("oncomingPic"),
    oncomingSic  = j.optString("oncomingSic"),
    maintenance  = j.optString("maintenance"),
    narrative    = j.optString("narrative"),
    createdAt    = j.optString("createdAt"),
    updatedAt    = j.optString("updatedAt"),
    lastSentAt   = j.optString("lastSentAt", ""),
)

/**
 * Decodes the full array on every call, and every save, delete and purge starts from this result.
 */
fun getAllPassdowns(context: Context): List<Passdown> {
    val prefs = getPrefs(context)
    // The default and the Elvis fallback both give an empty array when nothing is stored yet. A
    // stored string that is not a JSON array makes the JSONArray constructor throw JSONException,
    // and nothing here catches it.
    val json = prefs.getString(KEY_PASSDOWNS, "[]") ?: "[]"
    val arr = JSONArray(json)
    val list = mutableListOf<Passdown>()
    for (i in 0 until arr.length()) {
        list += jsonToPassdown(arr.getJSONObject(i))
    }
    // Sorts by the createdAt string. Because it is written as fixed-width yyyy-MM-dd'T'HH:mm:ss,
    // string order is time order, and a record with an empty createdAt comes after all the others.
    return list.sortedByDescending { it.createdAt }
}

/**
 * Upserts by id. A record with the same id is replaced in place and keeps its position, and a new
 * record goes to the front. The whole list is then written back, so the stored order is the sorted
 * order that was read.
 */
fun savePassdownRecord(context: Context, p: Passdown) {
    val prefs = getPrefs(context)
    val list = getAllPassdowns(context).toMutableList()
    val idx = list.indexOfFirst { it.id == p.id }
    if (idx >= 0) {
        list[idx] = p
    } else {
        list.add(0, p)
    }
    val arr = JSONArray()
    list.forEach { arr.put(passdownToJson(it)) }
    // apply() makes the change visible to the next getAllPassdowns at once, which matters when a
    // caller saves and then reloads, or saves several records in a loop.
    prefs.edit().putString(KEY_PASSDOWNS, arr.toString()).apply()
}

/**
 * Writes the array back without the matching id. An unknown id writes the same records back
 * unchanged.
 */
fun deletePassdownRecord(context: Context, id: String) {
    val prefs = getPrefs(context)
    val list = getAllPassdowns(context).filter { it.id != id }
    val arr = JSONArray()
    list.forEach { arr.put(passdownToJson(it)) }
    prefs.edit().putString(KEY_PASSDOWNS, arr.toString()).apply()
}

/** Delete records older than [months] months. Returns count deleted. */
fun purgeOldPassdowns(context: Context, months: Int): Int {
    // Zero or a negative retention keeps everything, and nothing is read or written.
    if (months <= 0) return 0
    val cal = Calendar.getInstance()
    cal.add(Calendar.MONTH, -months)
    // The cutoff uses the device time zone and the same pattern as createdAt, so the two compare
    // as strings. Example: months = 12 and a current time of 2026-05-01T10:00:00 give a cutoff of
    // 2025-05-01T10:00:00. A record created at 2025-04-30T23:59:59 is removed, and one created at
    // 2025-05-01T10:00:00 is kept.
    val cutoff = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .format(cal.time)
    val all = getAllPassdowns(context)
    // A record with an empty createdAt cannot be dated and is always kept.
    val kept = all.filter { it.createdAt >= cutoff || it.createdAt.isEmpty() }
    val deleted = all.size - kept.size
    // Nothing is written when no record is old enough, so an ordinary launch leaves storage
    // untouched.
    if (deleted > 0) {
        val arr = JSONArray()
        kept.forEach { arr.put(passdownToJson(it)) }
        getPrefs(context).edit().putString(KEY_PASSDOWNS, arr.toString()).apply()
    }
    return deleted
}

// ─── Lookups ──────────────────────────────────────────────────────────────────

fun getLookups(context: Context, type: String): List<String> {
    // Returns one type's values in natural String order, which is case-sensitive, with uppercase
    // letters before lowercase. An unknown type gives an empty list.
    val prefs = getPrefs(context)
    val json = prefs.getString(KEY_LOOKUPS, "{}") ?: "{}"
    val obj = JSONObject(json)
    val arr = obj.optJSONArray(type) ?: return emptyList()
    return (0 until arr.length()).map { arr.getString(it) }.sorted()
}

/**
 * Blank values are ignored. Other values are trimmed and added to a set, so a repeated value is
 * stored once. The comparison is exact, so 'n123ab' and 'N123AB' are both kept.
 */
fun addLookup(context: Context, type: String, value: String) {
    if (value.isBlank()) return
    val prefs = getPrefs(context)
    val obj = JSONObject(prefs.getString(KEY_LOOKUPS, "{}") ?: "{}")
    val arr = obj.optJSONArray(type) ?: JSONArray()
    // The set keeps insertion order, and getLookups sorts on read in any case.
    val items = (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
    items.add(value.trim())
    // put replaces only this type's array and leaves the arrays of other types in the object
    // untouched.
    obj.put(type, JSONArray(items.toList()))
    prefs.edit().putString(KEY_LOOKUPS, obj.toString()).apply()
}

/**
 * Removes exact matches of value, with no trimming or case folding. An unknown type returns before
 * anything is written.
 */
fun deleteLookup(context: Context, type: String, value: String) {
    val prefs = getPrefs(context)
    val obj = JSONObject(prefs.getString(KEY_LOOKUPS, "{}") ?: "{}")
    val arr = obj.optJSONArray(type) ?: return
    val items = (0 until arr.length()).map { arr.getString(it) }.filter { it != value }
    obj.put(type, JSONArray(items))
    prefs.edit().putString(KEY_LOOKUPS, obj.toString()).apply()
}

/**
 * Empties every lookup type at once; stored passdown records are not affected.
 */
fun clearAllLookups(context: Context) {
    getPrefs(context).edit().putString(KEY_LOOKUPS, "{}").apply()
}

// ─── Phone helpers ────────────────────────────────────────────────────────────

/** Normalize 10-digit phone input to (XXX) XXX-XXXX format; anything else is returned as is. */
fun formatPhone(raw: String): String {
    // The non-digits are removed only to count the digits; the plus check below looks at the raw
    // text. Example: '555.555.0100' has 10 digits and becomes '(555) 555-0100', while '1 555 555
    // 0100' has 11 and is returned as typed.
    val digits = raw.replace(Regex("\\D"), "")
    return when {
        // A leading plus marks an international number, which is kept as typed.
        raw.trim().startsWith("+") -> raw
        digits.length == 10 -> "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
        else -> raw
    }
}

/** Convert formatted phone to a dialable number string. */
fun phoneToTel(formatted: String): String {
    // Keeps only digits. A leading plus stays international, so '+44 20 1234 5678' gives
    // '+442012345678'. Ten digits get the +1 country code, so '(555) 555-0100' gives
    // '+15555550100'. Any other count is returned as bare digits, and an empty input gives an
    // empty string.
    val digits = formatted.replace(Regex("\\D"), "")
    return when {
        formatted.trim().startsWith("+") -> "+$digits"
        digits.length == 10 -> "+1$digits"
        else -> digits
    }
}

// ─── Date formatting ──────────────────────────────────────────────────────────

/** "2026-05-01" → "1 May 2026" */
fun formatDatePilot(dateStr: String): String {
    // Only a string with exactly two hyphens is reformatted; anything else comes back unchanged.
    val months = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
    val parts = dateStr.split("-")
    if (parts.size != 3) return dateStr
    // toIntOrNull drops a leading zero, so '05' becomes 5. A non-numeric day is shown as typed.
    val day   = parts[2].toIntOrNull() ?: parts[2]
    // A non-numeric month falls back to 1 (Jan), and a number outside 1 to 12 shows '?'. Example:
    // '2026-13-05' gives '5 ? 2026'.
    val month = months.getOrElse((parts[1].toIntOrNull() ?: 1) - 1) { "?" }
    val year  = parts[0]
    return "$day $month $year"
}

// ─── Plain-text sharing ───────────────────────────────────────────────────────

fun passdownToPlainText(p: Passdown): String {
    // The date is uppercased, so the heading reads '1 MAY 2026'. Registration, airport, FBO, PIC
    // and SIC show a dash when empty. The FBO phone, Lead CA and oncoming crew lines are left out
    // when empty.
    val date = formatDatePilot(p.date).uppercase()
    val lines = buildList {
        add("PASSDOWN — $date")
        add("REG: ${p.registration.ifEmpty{"—"}} | APT: ${p.airport.ifEmpty{"—"}} | FBO: ${p.fbo.ifEmpty{"—"}}")
        if (p.fboPhone.isNotEmpty()) add("FBO Phone: ${p.fboPhone}")
        add("")
        add("CREW:")
        add("  PIC: ${p.pic.ifEmpty{"—"}}")
        add("  SIC: ${p.sic.ifEmpty{"—"}}")
        if (p.ca1.isNotEmpty()) add("  Lead CA: ${p.ca1}")
        // The oncoming block and its blank separator line appear only when at least one oncoming
        // name is set.
        if (p.oncomingPic.isNotEmpty() || p.oncomingSic.isNotEmpty()) {
            add("")
            add("ONCOMING CREW:")
            if (p.oncomingPic.isNotEmpty()) add("  PIC: ${p.oncomingPic}")
            if (p.oncomingSic.isNotEmpty()) add("  SIC: ${p.oncomingSic}")
        }
        add("")
        add("MAINTENANCE STATUS:")
        // Maintenance and narrative show '(none)' when empty. Each text is added as one element,
        // so the newlines inside it pass through unchanged.
        add(p.maintenance.ifEmpty{"(none)"})
        add("")
        add("NARRATIVE:")
        add(p.narrative.ifEmpty{"(none)"})
    }
    // The same text serves as the email body, the clipboard copy, the detail view and the target
    // of the archive search.
    return lines.joinToString("\n")
}

// ─── Today's date string ──────────────────────────────────────────────────────

fun todayDate(): String {
    // Uses the device time zone, so the day changes at local midnight. The form's default date and
    // the stale-send check both compare against this value.
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    sdf.timeZone = TimeZone.getDefault()
    return sdf.format(Date())
}

// ─── .ptz file I/O ────────────────────────────────────────────────────────────

@Throws(IOException::class, JSONException::class)
fun parsePtzStream(inputStream: InputStream): List<Passdown> {
    // The stream must be a gzip-compressed UTF-8 JSON array. use closes the gzip stream, and with
    // it the caller's stream, even on failure. Input that is not gzip fails with an IOException.
    // Text that is not a JSON array, or an element that is not an object, throws JSONException.
    val jsonText = GZIPInputStream(inputStream).use { gz ->
        gz.bufferedReader(Charsets.UTF_8).readText()
    }
    val arr = JSONArray(jsonText)
    val out = mutableListOf<Passdown>()
    for (i in 0 until arr.length()) {
        out += jsonToPassdown(arr.getJSONObject(i))
    }
    // Records with a blank id are dropped, because storage matches records by id.
    return out.filter { it.id.isNotBlank() }
}

/**
 * Save a list of passdowns to local storage, and seed the lookup dictionary with
 * their registrations, airports, FBOs and crew. Returns how many were saved.
 */
fun importSelectedPassdownRecords(context: Context, selected: List<Passdown>): Int {
    // Each record goes through savePassdownRecord, so a record whose id is already stored replaces
    // that record instead of being added twice. Every save and every lookup addition rereads and
    // rewrites the stored JSON.
    var imported = 0
    selected.forEach { p ->
        savePassdownRecord(context, p)
        // Lookups are added only for non-blank fields, and addLookup trims the value and removes
        // duplicates.
        if (p.registration.isNotBlank()) addLookup(context, "registration", p.registration)
        if (p.airport.isNotBlank()) addLookup(context, "airport", p.airport)
        if (p.fbo.isNotBlank()) addLookup(context, "fbo", p.fbo)
        // All five crew fields feed the single 'crew' lookup that the form's crew fields share.
        listOf(p.pic, p.sic, p.ca1, p.oncomingPic, p.oncomingSic).forEach {
            if (it.isNotBlank()) addLookup(context, "crew", it)
        }
        // Counts every record passed in, because nothing in this loop skips a record.
        imported++
    }
    return imported
}

/**
 * Import passdowns from a .ptz stream that aren't already present
 * locally (matched by ID). Skips duplicates.
 */
@Throws(IOException::class, JSONException::class)
fun importPassdownPtz(context: Context, inputStream: InputStream): ImportResult {
    // The file is parsed before anything is written, so a malformed file throws and leaves storage
    // unchanged.
    val listFromZip = parsePtzStream(inputStream)
    val existingIds = getAllPassdowns(context).map { it.id }.toSet()
    // Only IDs that are not stored yet are imported, so this path never overwrites an existing
    // record.
    val selected = listFromZip.filter { it.id !in existingIds }
    val imported = importSelectedPassdownRecords(context, selected)
    // Example: a file with 5 records, 2 of them already stored, gives imported 3, skipped 2 and
    // total 5.
    val skipped = listFromZip.size - imported

    return ImportResult(imported, skipped, listFromZip.size)
}

/**
 * Outlined text field that shows the options matching the current value in a card
 * below it while the field is focused and the suggestion menu is open.
 */
@Composable
fun AutocompleteField(
    value: String,
    onValueChange: (String) -> Unit,
    options: List<String>,
    placeholder: String,
    showOnType: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Email,
    formatter: ((String) -> String)? = null
) {
    // The options are filtered by a case-insensitive substring match on the current value at every
    // recomposition.
    val colors = ToolkitTheme.colors
    var menuExpanded by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }
    val filteredOptions = options.filter { it.contains(value, ignoreCase = true) }
    // The card needs all four conditions: the menu flag, focus, at least one match and a non-empty
    // value. Gaining focus opens the menu and choosing a suggestion closes it. After that, typing
    // reopens the menu only when showOnType is true.
    val showDropdown = menuExpanded && isFocused && filteredOptions.isNotEmpty() && value.isNotEmpty()

    Column {
        // When focus leaves the field, the value passes through formatter, or stays unchanged when
        // there is none, and goes back to onValueChange. The menu then closes.
        OutlinedTextField(
            value = value,
            onValueChange = { if (showOnType) menuExpanded = true; onValueChange(it) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { fs -> if (fs.isFocused) { menuExpanded = true; isFocused = true } else { onValueChange(formatter?.invoke(value) ?: value); isFocused = false; menuExpanded = false } },
            textStyle = LocalTextStyle.current.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            placeholder = { Text(placeholder, fontSize = 12.sp, color = colors.textSecondary) },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.text,
                unfocusedTextColor = colors.text,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = colors.accent,
                focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.border
            )
        )
        if (showDropdown) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 8.dp, bottomStart = 8.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                border = BorderStroke(1.dp, colors.border)
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Tapping a suggestion replaces the whole value with it and closes the menu,
                    // while focus stays in the field.
                    filteredOptions.forEach { suggestion ->
                        Text(suggestion, fontSize = 13.sp, color = colors.text, modifier = Modifier.fillMaxWidth().clickable {
                            onValueChange(suggestion)
                            menuExpanded = false
                        }.padding(12.dp))
                    }
                }
            }
        }
    }
}

// Text field with a suggestion list shown below it while focused.
@Composable
private fun AutocompleteField(
    label: String, value: String,
    onValueChange: (String) -> Unit,
    suggestions: List<String>,
    autoCapitalize: Boolean = false,
    formatOnBlur: ((String) -> String)? = null,
    placeholder: String = "",
    modifier: Modifier = Modifier
) {
    val colors: ToolkitColors = LocalToolkitColors.current
    var expanded by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }

    // Suggestions appear only once two characters are typed, and an exact case-insensitive match
    // is left out. Example: with N123AB and N123CD saved, 'n12' lists both, while 'N123AB' lists
    // neither, because N123CD does not contain it.
    val filtered = if (value.length >= 2) {
        suggestions.filter {
            it.contains(value, ignoreCase = true) && !it.equals(value, ignoreCase = true)
        }
    } else emptyList()

    Column(modifier = modifier.fillMaxWidth()) {
        // With autoCapitalize set, each edit is uppercased before it reaches the caller. The
        // keyboard always asks for capital characters and offers Next.
        PTTextField(
            label = label,
            value = value,
            onValueChange = { raw ->
                val processed = if (autoCapitalize) raw.uppercase() else raw
                onValueChange(processed)
                expanded = true
            },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Next),
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    isFocused = focusState.isFocused
                    if (focusState.isFocused) expanded = true
                    // Formatting on blur runs only for a non-blank value, and only when
                    // formatOnBlur is given.
                    if (!focusState.isFocused) {
                        expanded = false
                        // Apply format on blur
                        if (formatOnBlur != null && value.isNotBlank()) {
                            onValueChange(formatOnBlur(value))
                        }
                    }
                },
            placeholder = { Text(placeholder, fontSize = 13.sp, color = colors.textMuted) }
        )

        // The card shows while the field has focus and there are matches. After a tap the value
        // equals the chosen entry, and the filter then leaves that entry out.
        if (isFocused && filtered.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surfaceAlt),
                border = BorderStroke(0.5.dp, colors.border)
            ) {
                Column(
                    modifier = Modifier
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // At most six matches are shown, inside a box capped at 160dp that scrolls
                    // when they do not fit.
                    filtered.take(6).forEach { suggestion ->
                        Text(
                            text = suggestion,
                            fontSize = 13.sp,
                            color = colors.text,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onValueChange(suggestion); expanded = false }
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * All screen state is held with remember, so it lasts while the module stays composed. Several
 * values are kept both as MutableState objects and as delegated vars. This lets the same state go
 * to top-level helpers such as onFileImport, confirmImport and PassdownHistory, which write to it
 * directly.
 */
@Composable
fun PassdownModule(context: Context) {
    // State
    val activeTabState = remember { mutableStateOf("history") }
    var activeTab by activeTabState
    val passdownsState = remember { mutableStateOf<List<Passdown>>(emptyList()) }
    var passdowns by passdownsState
    val lookupsState = remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    var lookups by lookupsState
    val selectedState = remember { mutableStateOf<Passdown?>(null) }
    var selected by selectedState

    // Form
    var registration by remember { mutableStateOf("") }
    // The date starts empty and only clearForm fills in today's date. Until a clear or a save has
    // run, handleSave rejects the form unless a date is typed.
    var date by remember { mutableStateOf("") }
    var airport by remember { mutableStateOf("") }
    var fbo by remember { mutableStateOf("") }
    var fboPhone by remember { mutableStateOf("") }
    var pic by remember { mutableStateOf("") }
    var sic by remember { mutableStateOf("") }
    var ca1 by remember { mutableStateOf("") }
    var oncomingPic by remember { mutableStateOf("") }
    var oncomingSic by remember { mutableStateOf("") }
    var maintenance by remember { mutableStateOf("") }
    var narrative by remember { mutableStateOf("") }
    // Null while a new record is being created. handleEdit sets it to the record's id, so
    // handleSave updates that record instead of creating one.
    var editingId by remember { mutableStateOf<String?>(null) }
    // A (type, message) pair shown above every tab, where type is 'success' or 'error'.
    val formStatusState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var formStatus by formStatusState

    // Import state
    var importFile by remember { mutableStateOf<Uri?>(null) }
    var importBusy by remember { mutableStateOf(false) }
    val importStatusState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var importStatus by importStatusState
    val importedPassdownsState = remember { mutableStateOf<List<Passdown>>(emptyList()) }
    var importedPassdowns by importedPassdownsState
    val existingIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var existingIds by existingIdsState
    val newIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var newIds by newIdsState
    var confirmActive by remember { mutableStateOf(false) }
    // The IDs ticked in the import preview. PassdownImport resets this set to the new IDs whenever
    // a parse produces a different set.
    val selectedIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Search filters
    var searchText by remember { mutableStateOf("") }
    // The archive search fields live here, outside PassdownHistory, so they survive tab switches.
    // The sent filter lives inside PassdownHistory and goes back to All.
    var searchDate by remember { mutableStateOf("") }
    var searchRegistration by remember { mutableStateOf("") }

    // Parses the chosen file and fills the import preview
    val launchFileImport = remember { { uri: Uri? ->
        onFileImport(context, importStatusState, importedPassdownsState, existingIdsState, newIdsState, activeTabState, uri)
    } }

    // Helper functions
    fun refresh() {
        // Reloads the records and the four lookup types from storage. Every write in this function
        // is followed by a call to it.
        passdowns = getAllPassdowns(context)
        lookups = mapOf(
            "registration" to getLookups(context, "registration"),
            "airport" to getLookups(context, "airport"),
            "fbo" to getLookups(context, "fbo"),
            "crew" to getLookups(context, "crew")
        )
    }

    // Resets every field, dates the form today, leaves edit mode and clears the status message.
    fun clearForm() {
        registration = ""
        date = todayDate()
        airport = ""
        fbo = ""
        fboPhone = ""
        pic = ""
        sic = ""
        ca1 = ""
        oncomingPic = ""
        oncomingSic = ""
        maintenance = ""
        narrative = ""
        editingId = null
        formStatus = null
    }

    fun handleSave() {
        // Only registration and date are required, and every other field may be empty.
        if (registration.isBlank() || date.isBlank()) {
            formStatus = "error" to "Registration and date are required."
            return
        }

        // Timestamps use the device time zone and the fixed-width pattern by which getAllPassdowns
        // sorts and purgeOldPassdowns compares.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        // The record being edited is looked up in the loaded list so its createdAt and lastSentAt
        // carry forward. Editing therefore neither moves the record in the archive order nor
        // restarts its retention period.
        val existing = editingId?.let { id -> passdowns.find { it.id == id } }

        // A new id is the first 12 characters of a random UUID: eight hex digits, a hyphen and
        // three more. Registration and airport are stored uppercased, and every text field is
        // trimmed.
        val record = Passdown(
            id = editingId ?: UUID.randomUUID().toString().take(12),
            date = date,
            registration = registration.trim().uppercase(),
            airport = airport.trim().uppercase(),
            fbo = fbo.trim(),
            fboPhone = fboPhone.trim(),
            pic = pic.trim(),
            sic = sic.trim(),
            ca1 = ca1.trim(),
            oncomingPic = oncomingPic.trim(),
            oncomingSic = oncomingSic.trim(),
            maintenance = maintenance.trim(),
            narrative = narrative.trim(),
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
            lastSentAt = existing?.lastSentAt ?: ""
        )

        savePassdownRecord(context, record)

        // Save lookups
        listOf(
            record.registration to "registration",
            record.airport to "airport",
            record.fbo to "fbo"
        ).forEach { (value, type) ->
            if (value.isNotBlank()) addLookup(context, type, value)
        }
        listOf(record.pic, record.sic, record.ca1, record.oncomingPic, record.oncomingSic).forEach { name ->
            if (name.isNotBlank()) addLookup(context, "crew", name)
        }

        refresh()
        // The archive's open detail shows the saved version, not the one loaded for editing.
        if (selected?.id == record.id) selected = record
        // After an update the fields stay filled. After a new save the form is reset, which also
        // clears the status, so the message is set after it.
        if (editingId == null) clearForm()
        // This must run before editingId is reset below, because it reads editingId to
        // choose the message.
        formStatus = "success" to if (editingId != null) "Passdown updated." else "Passdown saved."
        editingId = null
    }

    // Copies the record into the form and switches to Entry. Any earlier status message is left as
    // it is.
    fun handleEdit(passdown: Passdown) {
        registration = passdown.registration
        date = passdown.date
        airport = passdown.airport
        fbo = passdown.fbo
        fboPhone = passdown.fboPhone
        pic = passdown.pic
        sic = passdown.sic
        ca1 = passdown.ca1
        oncomingPic = passdown.oncomingPic
        oncomingSic = passdown.oncomingSic
        maintenance = passdown.maintenance
        narrative = passdown.narrative
        editingId = passdown.id
        activeTab = "form"
    }

    // Removes the record, reloads, closes its detail view if it is open and returns to the archive
    // list.
    fun handleDelete(id: String) {
        deletePassdownRecord(context, id)
        refresh()
        if (selected?.id == id) selected = null
        activeTab = "history"
    }

    // Records past the retention period go when the module opens; the archive then shows what is
    // stored.
    LaunchedEffect(Unit) {
        purgeOldPassdowns(context, getRetentionMonths(context))
        refresh()
    }

    Column {
        // Sub-navigation
        PillNavCompact(
            items = listOf("form" to "Entry", "history" to "Archive", "import" to "Import"),
            active = activeTab,
            onSelect = { activeTab = it },
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Status message
        formStatus?.let { (type, message) ->
            StatusMessage(type = type, message = message)
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Only the active tab is composed, so PassdownHistory's own remembered state (the manage
        // view and the sent filter) is lost when the Archive tab is left. On the form, FBO, PIC,
        // SIC and Lead CA are uppercased as they are typed and clear the status message. The
        // oncoming names stay as typed, and registration and airport are uppercased inside their
        // AutocompleteField.
        when (activeTab) {
            "form" -> PassdownForm(
                registration = registration,
                onRegistrationChange = { registration = it },
                date = date,
                onDateChange = { date = it },
                airport = airport,
                onAirportChange = { airport = it },
                fbo = fbo,
                onFboChange = {
                    fbo = it.uppercase()
                    formStatus = null
                },
                fboPhone = fboPhone,
                onFboPhoneChange = { fboPhone = it },
                pic = pic,
                onPicChange = {
                    pic = it.uppercase()
                    formStatus = null
                },
                sic = sic,
                onSicChange = {
                    sic = it.uppercase()
                    formStatus = null
                },
                ca1 = ca1,
                onCa1Change = {
                    ca1 = it.uppercase()
                    formStatus = null
                },
                oncomingPic = oncomingPic,
                onOncomingPicChange = { oncomingPic = it },
                oncomingSic = oncomingSic,
                onOncomingSicChange = { oncomingSic = it },
                maintenance = maintenance,
                onMaintenanceChange = {
                    maintenance = it
                    formStatus = null
                },
                narrative = narrative,
                onNarrativeChange = { narrative = it },
                lookups = lookups,
                editingId = editingId,
                onSave = ::handleSave,
                onCancel = {
                    clearForm()
                    activeTab = "history"
                }
            )

            "history" -> PassdownHistory(
                passdowns = passdowns,
                selected = selected,
                onSelect = { selected = it },
                onEdit = ::handleEdit,
                onDelete = ::handleDelete,
                onNewPassdown = { activeTab = "form" },
                searchText = searchText,
                onSearchTextChange = { searchText = it },
                searchDate = searchDate,
                onSearchDateChange = { searchDate = it },
                searchRegistration = searchRegistration,
                onSearchRegistrationChange = { searchRegistration = it },
                passdownsState = passdownsState,
                selectedState = selectedState,
                lookupsState = lookupsState,
            )

            "import" -> PassdownImport(
                file = importFile,
                onFileSelect = { uri ->
                    importFile = uri
                    importStatus = null
                    importedPassdowns = emptyList()
                    confirmActive = false
                },
                onParse = {
                    if (importFile != null) {
                        // importFile is read through its state here. The picker callback calls
                        // onFileSelect and then onParse, so the URI that onFileSelect just set is
                        // already visible at this point.
                        launchFileImport(importFile)
                    }
                },
                importedPassdowns = importedPassdowns,
                existingIds = existingIds,
                newIds = newIds,
                onConfirm = {
                    confirmImport(
                        importedPassdowns, context, selectedIdsState, importedPassdownsState, activeTabState,
                        passdownsState, lookupsState, formStatusState,
                    )
                },
                onCancel = {
                    importedPassdowns = emptyList()
                    importStatus = null
                    confirmActive = false
                },
                status = importStatus,
                busy = importBusy,
                confirmActive = confirmActive,
                selectedIds = selectedIdsState,
            )
        }
    }
}

private fun onFileImport(
    context: Context,
    importStatus: MutableState<Pair<String, String>?>,
    importedPassdowns: MutableState<List<Passdown>>,
    existingIds: MutableState<Set<String>>,
    newIds: MutableState<Set<String>>,
    activeTab: MutableState<String>,
    uri: Uri?
) {
    // A null URI, as from a cancelled picker, does nothing.
    uri ?: return
    try {
        // openInputStream can return null, and that case turns into the 'Cannot read file' error
        // through the catch below. parsePtzStream closes the stream.
        val inputStream = context.contentResolver.openInputStream(uri) ?: throw Exception("Cannot read file")

        val parsed = parsePtzStream(inputStream)
        // An empty result covers both a file with an empty array and a file whose records all have
        // blank ids.
        if (parsed.isEmpty()) {
            importStatus.value = "error" to "No valid passdowns found in file."
            return
        }

        val allPassdowns = getAllPassdowns(context)
        val existingIdSet = allPassdowns.map { it.id }.toSet()
        // Every parsed record goes into the preview, including the ones already stored. newIds
        // marks those that are not stored, and PassdownImport starts the selection with them.
        val newIdList = parsed.filter { it.id !in existingIdSet }

        importedPassdowns.value = parsed
        existingIds.value = existingIdSet
        newIds.value = newIdList.map { it.id }.toSet()
        activeTab.value = "import"
    } catch (e: Exception) {
        // Any failure, such as a file that is not gzip, bad JSON or a SecurityException from the
        // resolver, shows its exception message in the import status. The preview keeps whatever
        // it held before.
        importStatus.value = "error" to "Import failed: ${e.message}"
    }
}

/**
 * A record counts as sent only when lastSentAt is set. The order of the entries must match the
 * 'All', 'Sent' and 'Unsent' labels, because PassdownHistory maps between them by ordinal.
 */
enum class PassdownFilter { ALL, SENT, UNSENT }

/**
 * Joins date and registration with pipes, as in 'PASSDOWN|2026-05-01|N123AB'. Two records with the
 * same date and registration give the same key.
 */
fun buildPassdownKey(p: Passdown): String =
    "PASSDOWN|${p.date}|${p.registration}"

/**
 * Marks the record as sent, then offers it as an email whose body is the plain text and whose
 * attachment is a .ptz file holding one record.
 */
private fun handleSend(
    context: Context,
    passdownList: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown?>,
    p: Passdown
) {
    try {
        // lastSentAt is recorded in UTC.
        val sentDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .also { it.timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        val updated = p.copy(lastSentAt = sentDate)
        // The record is saved with lastSentAt before the chooser opens, so it counts as sent even if
        // sharing is cancelled.
        savePassdownRecord(context, updated)
        // The list and the open detail view are reloaded, so the archive bar and the Sent label
        // change at once.
        passdownList.value = getAllPassdowns(context)
        selectedPassdown.value = updated

        // The attachment is an array with one element, so parsePtzStream reads it the same way as
        // a batch export. toString(2) indents the JSON.
        val arr = JSONArray().apply { put(passdownToJson(updated)) }
        val jsonStr = arr.toString(2)
        // The registration keeps only letters and digits, and the date keeps only digits and
        // hyphens. Example: 'N-123 AB' dated 2026-05-01 gives 'PASSDOWN_N123AB_2026-05-01.ptz'.
        // Another record with the same registration and date writes over the same cache file.
        val safeReg = updated.registration.ifEmpty { "NOREG" }.replace(Regex("[^A-Za-z0-9]"), "")
        val safeDate = updated.date.ifEmpty { "nodate" }.replace(Regex("[^0-9-]"), "")
        val filename = "PASSDOWN_${safeReg}_$safeDate.ptz"
        val file = File(context.cacheDir, filename)

        GZIPOutputStream(FileOutputStream(file)).use { it.write(jsonStr.toByteArray(Charsets.UTF_8)) }

        // getUriForFile needs a FileProvider declared with this authority whose paths include the
        // cache directory; otherwise it throws IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        // Only crew entries that contain '@' are used as addresses, the PIC in To and the others
        // in Cc. Plain names are left out, so either array may be empty.
        val toEmails = listOf(updated.pic).filter { it.contains("@") }.toTypedArray()
        val ccEmails = listOf(updated.sic, updated.ca1, updated.oncomingPic, updated.oncomingSic)
            .filter { it.contains("@") }.toTypedArray()
        val tailNumber = updated.registration.ifEmpty { "N/A" }
        val displayDate = formatDatePilot(updated.date)
        val subject = "Passdown — $displayDate — $tailNumber"
        val body = passdownToPlainText(updated)

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            // message/rfc822 steers the chooser towards email apps.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            putExtra(Intent.EXTRA_TITLE, filename)
            putExtra(Intent.EXTRA_EMAIL, toEmails)
            putExtra(Intent.EXTRA_CC, ccEmails)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            // The ClipData together with the read flag lets the app chosen in the chooser open the
            // content URI.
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
    // A record dated on a day other than today's device date raises the warning for PassdownDetail
    // instead of being sent. A record with an empty date is sent at once.
    val today = todayDate()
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
    // No time zone is set, so updatedAt uses the device zone, not UTC like lastSentAt.
    val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
    // The date moves to today and updatedAt is refreshed, but createdAt stays the same, so the
    // record keeps its archive position and retention period.
    val updated = p.copy(date = today, updatedAt = now)
    savePassdownRecord(context, updated)
    passdownList.value = getAllPassdowns(context)
    selectedPassdown.value = updated
    staleWarningShown.value = false
    // The record is saved twice: once here with the new date, then again inside handleSend with
    // lastSentAt.
    handleSend(context, passdownList, selectedPassdown, updated)
}

/**
 * Writes the given records as one gzip-compressed JSON array and offers the file to any app;
 * PassdownHistory passes its filtered list. lastSentAt is not changed.
 */
private fun exportBatchPtz(context: Context, list: List<Passdown>) {
    try {
        val arr = JSONArray()
        list.forEach { arr.put(passdownToJson(it)) }
        val jsonStr = arr.toString(2)
        // Example: records that are all for N123AB give 'N123AB'. Three records over two
        // registrations, or records with no registration at all, give '3records'.
        val uniqueTails = list.map { it.registration }.filter { it.isNotEmpty() }.distinct()
        val tailLabel = if (uniqueTails.size == 1) uniqueTails[0].replace(Regex("[^A-Za-z0-9]"), "")
                        else "${list.size}records"
        // Dates are sorted as strings, which for yyyy-MM-dd is date order. Two or more dates give
        // 'first_last', as in '2026-05-01_2026-05-03'. A single date gives itself, and no date
        // gives 'nodate'.
        val dates = list.map { it.date }.filter { it.isNotEmpty() }.sorted()
        val dateLabel = if (dates.size >= 2) "${dates.first()}_${dates.last()}" else dates.firstOrNull() ?: "nodate"
        val filename = "PASSDOWN_BATCH_${tailLabel}_$dateLabel.ptz"

        val file = File(context.cacheDir, filename)
        GZIPOutputStream(FileOutputStream(file)).use { it.write(jsonStr.toByteArray(Charsets.UTF_8)) }

        val fileUri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // A generic binary type, so the chooser lists apps that accept any file.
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

@Composable
private fun RowScope.historyLabel(
    colors: ToolkitColors,
    passdownList: MutableState<List<Passdown>>
) {
    // Shows the current number of records from the shared list state.
    Text("History (${passdownList.value.size})", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Writes the value unchanged into the given state, as the other single-field change handlers below
 * do.
 */
private fun onPicChange(pic: MutableState<String>, value: String) {
    pic.value = value
}

private fun onSicChange(sic: MutableState<String>, value: String) {
    sic.value = value
}

private fun onFlightIdChange(flightId: MutableState<String>, value: String) {
    flightId.value = value
}

private fun onRegistrationChange(registration: MutableState<String>, value: String) {
    registration.value = value
}

private fun onDateChange(date: MutableState<String>, value: String) {
    date.value = value
}

@Composable
private fun datePlaceholder(colors: ToolkitColors) {
    // A placeholder for fields that expect the yyyy-MM-dd form, which formatDatePilot and the
    // archive's date-prefix filter read.
    Text("yyyy-mm-dd", color = colors.textMuted, fontSize = 13.sp)
}

private fun onBaseChange(base: MutableState<String>, value: String) {
    base.value = value
}

private fun onDestinationChange(destination: MutableState<String>, value: String) {
    destination.value = value
}

private fun onPhoneChange(phone: MutableState<String>, value: String) {
    phone.value = value
}

@Composable
private fun phonePlaceholder(colors: ToolkitColors) {
    Text("e.g. (555) 555-0100", color = colors.textMuted, fontSize = 13.sp)
}

private fun onPhoneFocusChange(phone: String, onPhoneChange: (String) -> Unit, state: FocusState) {
    // Formats only when focus leaves a non-blank field, and trims first, so ' 5555550100 ' becomes
    // '(555) 555-0100'.
    if (!state.isFocused && phone.isNotBlank())
        onPhoneChange(formatPhone(phone.trim()))
}

private fun onOilMelNuisanceChange(oilMelNuisance: MutableState<String>, value: String) {
    oilMelNuisance.value = value
}

@Composable
private fun oilPlaceholder(colors: ToolkitColors) {
    // The placeholder lays out three lines for the maintenance status: oil, MEL and nuisances.
    Text("Oil: _/_/_\nMEL: \nNuisances: ", color = colors.textMuted, fontSize = 13.sp)
}

private fun onKeepInMindChange(keepInMind: MutableState<String>, value: String) {
    keepInMind.value = value
}

// ---- Notes field ----
@Composable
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

// ---- Save / Clear / Import ----
@Composable
private fun RowScope.saveButtonLabel(editingPassdownId: String?) {
    // The label reads Update while editingId is set and Save otherwise.
    Text(if (editingPassdownId != null) "Update Passdown" else "Save Passdown",
        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RowScope.clearButtonLabel(colors: ToolkitColors) {
    Text("Clear", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// Lets the user pick a file of any type to import.
private fun launchImport(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    launcher.launch("*/*")
}

@Composable
private fun RowScope.importButtonLabel(colors: ToolkitColors) {
    Text("Import", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// ---- Manage header ----
private fun startNewEntry(clearForm: () -> Unit, view: MutableState<String>) {
    // Clears the form before switching, so the Entry tab opens with today's date and no edit id.
    clearForm()
    view.value = "form"
}

@Composable
private fun RowScope.newButtonLabel(colors: ToolkitColors) {
    Text("+ New", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

// ---- Filters ----
private fun onSearchChange(search: MutableState<String>, value: String) {
    search.value = value
}

private fun onFromDateChange(fromDate: MutableState<String>, value: String) {
    fromDate.value = value
}

@Composable
private fun fromHint(colors: ToolkitColors) {
    Text("From (yyyy-mm-dd)", color = colors.textMuted, fontSize = 12.sp)
}

private fun onToDateChange(toDate: MutableState<String>, value: String) {
    toDate.value = value
}

@Composable
private fun toHint(colors: ToolkitColors) {
    Text("To (yyyy-mm-dd)", color = colors.textMuted, fontSize = 12.sp)
}

@Composable
private fun RowScope.exportButtonLabel(filteredPasses: List<Passdown>, colors: ToolkitColors) {
    Text("Export (${filteredPasses.size})", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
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
private fun RowScope.clearFiltersLabel(colors: ToolkitColors) {
    Text("Clear", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

// ---- Row & manage card ----
// Draws a 3dp bar in the given color along the left edge of the content.
private fun ContentDrawScope.drawAccentBar(accentColor: Color) {
    // The content is drawn first, so the bar lies on top of it. The bar covers the full height of
    // the drawing area and is 3dp wide, converted to pixels by the current density.
    drawContent()
    drawRect(color = accentColor,
        topLeft = Offset.Zero, size = Size(3.dp.toPx(), size.height))
}

/**
 * Selects the record, closes the menu and switches the given view state to 'detail'.
 */
private fun openDetail(
    passdown: Passdown,
    selected: MutableState<Passdown>,
    expanded: MutableState<Boolean>,
    view: MutableState<String>,
) {
    selected.value = passdown
    expanded.value = false
    view.value = "detail"
}

private fun openManage(menuExpanded: MutableState<Boolean>, view: MutableState<String>) {
    menuExpanded.value = false
    view.value = "manage"
}

@Composable
private fun RowScope.manageLinkLabel(colors: ToolkitColors) {
    Text("Manage Saved Entries", color = colors.textMuted,
        fontSize = 12.sp, fontWeight = FontWeight.Normal)
}

private fun handleImportCommit(
    previewRecords: List<Passdown>,
    context: Context,
    selectedIds: MutableState<Set<String>>,
    importPreview: MutableState<List<Passdown>>,
    currentTabState: MutableState<String>,
    passdowns: MutableState<List<Passdown>>,
    lookups: MutableState<Map<String, List<String>>>,
    message: MutableState<Pair<String, String>?>
) {
    // Only the preview records whose IDs are ticked are imported. A ticked record that is already
    // stored replaces the stored copy, because savePassdownRecord upserts by id.
    val selectedRecords = previewRecords.filter {
        selectedIds(selectedIds).contains(it.id)
    }
    // With nothing ticked, the preview closes and the Archive tab opens without a message.
    if (selectedRecords.isEmpty()) {
        setImportPreview(importPreview, null)
        setSelectedIds(selectedIds, setOf())
        setTab(currentTabState, "history")
    } else {
        val count = importSelectedPassdownRecords(context, selectedRecords)
        // Both lists are reloaded, because the import writes records and lookups.
        setPassdowns(passdowns, getAllPassdowns(context))
        setLookups(lookups, mapOf(
            "registration" to getLookups(context, "registration"),
            "airport" to getLookups(context, "airport"),
            "fbo" to getLookups(context, "fbo"),
            "crew" to getLookups(context, "crew")
        ))
        setImportPreview(importPreview, null)
        setSelectedIds(selectedIds, setOf())
        // The message goes to the form status that PassdownModule shows above every tab. A count
        // of 1 gives 'Imported 1 passdown.' and 3 gives 'Imported 3 passdowns.'
        setMessage(message, "success" to "Imported $count passdown${if (count != 1) "s" else ""}.")
        setTab(currentTabState, "history")
    }
}
/**
 * Closes the preview and returns to the archive, leaving the selection as it is.
 */
private fun cancelPreview(importPreview: MutableState<List<Passdown>>, currentTabState: MutableState<String>) {
    setImportPreview(importPreview, null)
    setTab(currentTabState, "history")
}
@Composable private fun PreviewCancelLabel(colors: ToolkitColors) =
    Text("← Cancel", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
/**
 * Ticks every record in the preview, stored ones included.
 */
private fun selectAllIds(passdowns: List<Passdown>, selectedIds: MutableState<Set<String>>) = setSelectedIds(selectedIds, passdowns.map { it.id }.toSet())
@Composable private fun SelectAllLabel(colors: ToolkitColors) = Text("Select All", color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
private fun clearSelection(selectedIds: MutableState<Set<String>>) = setSelectedIds(selectedIds, setOf())
@Composable private fun SelectNoneLabel(colors: ToolkitColors) = Text("Select None", color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
// Row tap toggles: a currently selected record is removed, otherwise added.
private fun updateSelection(checked: Boolean, passdown: Passdown, selectedIds: MutableState<Set<String>>) = setSelectedIds(selectedIds, if (checked) selectedIds(selectedIds) - passdown.id else selectedIds(selectedIds) + passdown.id)
/**
 * The checkbox reports its new state: true adds the id and false removes it.
 */
private fun onRowCheckedChange(passdown: Passdown, selectedIds: MutableState<Set<String>>, checked: Boolean) =
    setSelectedIds(selectedIds, if (checked) selectedIds(selectedIds) + passdown.id else selectedIds(selectedIds) - passdown.id)

/**
 * Passes everything unchanged to handleImportCommit.
 */
private fun confirmImport(
    previewRecords: List<Passdown>,
    context: Context,
    selectedIds: MutableState<Set<String>>,
    importPreview: MutableState<List<Passdown>>,
    currentTabState: MutableState<String>,
    passdowns: MutableState<List<Passdown>>,
    lookups: MutableState<Map<String, List<String>>>,
    message: MutableState<Pair<String, String>?>
) = handleImportCommit(previewRecords, context, selectedIds, importPreview, currentTabState, passdowns, lookups, message)

/**
 * The selected count is shown in brackets only when it is above zero.
 */
@Composable private fun ImportButtonLabel(selectedCount: Int) = Text("Import${if (selectedCount > 0) " ($selectedCount)" else ""}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

private fun cancelImportFromButton(importPreview: MutableState<List<Passdown>>, currentTabState: MutableState<String>) {
    setImportPreview(importPreview, null)
    setTab(currentTabState, "history")
}

@Composable private fun CancelImportLabel(colors: ToolkitColors) = Text("Cancel", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
private fun onHistoryBackClick(currentTabState: MutableState<String>) = setTab(currentTabState, "history")
@Composable private fun HistoryLabel(colors: ToolkitColors) = Text("← History", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
/**
 * Removes one saved suggestion and reloads both lists, so the manage view redraws.
 */
private fun deleteEntry(context: Context, type: String, value: String, passdowns: MutableState<List<Passdown>>, lookups: MutableState<Map<String, List<String>>>) {
    deleteLookup(context, type, value)
    refreshData(context, passdowns, lookups)
}
@Composable private fun DeleteEntryLabel(colors: ToolkitColors) = Text("✕", color = colors.danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
private fun showClearConfirm(clearConfirmVisible: MutableState<Boolean>) = setClearConfirmVisible(clearConfirmVisible, true)
@Composable private fun ClearAllLabel(colors: ToolkitColors) = Text("Clear All Saved Entries", color = colors.danger, fontSize = 12.sp)
/**
 * Clears only the suggestion lists and keeps the records; the confirmation row is hidden
 * afterwards.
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
private fun setClearConfirmVisible(state: MutableState<Boolean>, newValue: Boolean) = writeFlag(state, newValue)
private fun selectedIds(state: MutableState<Set<String>>) = state.value
private fun setSelectedIds(state: MutableState<Set<String>>, newValue: Set<String>) {
    state.value = newValue
}
/**
 * The module keeps the preview as a list, so a closed preview (null) is stored as an empty one.
 */
private fun setImportPreview(state: MutableState<List<Passdown>>, newValue: List<Passdown>?) {
    state.value = newValue ?: emptyList()
}
private fun setTab(state: MutableState<String>, newValue: String) {
    state.value = newValue
}
private fun setPassdowns(state: MutableState<List<Passdown>>, newValue: List<Passdown>) {
    state.value = newValue
}
private fun setLookups(state: MutableState<Map<String, List<String>>>, newValue: Map<String, List<String>>) {
    state.value = newValue
}
private fun setMessage(state: MutableState<Pair<String, String>?>, newValue: Pair<String, String>?) {
    state.value = newValue
}
/**
 * Reloads the records and the four lookup types, the same set PassdownModule's refresh reads.
 */
private fun refreshData(context: Context, passdowns: MutableState<List<Passdown>>, lookups: MutableState<Map<String, List<String>>>) {
    passdowns.value = getAllPassdowns(context)
    lookups.value = listOf("registration", "airport", "fbo", "crew").associateWith { getLookups(context, it) }
}
private fun onHistoryTabSelected(currentTabState: MutableState<String>) = setTab(currentTabState, "history")

@Composable
private fun HistoryButtonLabel(colors: ToolkitColors) = Text("← History", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

private fun copyPassdownToClipboard(
    clipboardManager: ClipboardManager,
    passdown: Passdown,
    textCopied: MutableState<Boolean>
) {
    // The copied text is the same plain text that the detail view shows.
    clipboardManager.setText(AnnotatedString(passdownToPlainText(passdown)))
    // The flag switches the label to '✓ Copied'. PassdownDetail keys the flag on the record id, so
    // it stays set until another record is opened.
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
    selectedPassdown: MutableState<Passdown?>
) {
    handleSendWithStaleCheck(showStaleWarning, context, savedPassdowns, selectedPassdown, passdown)
}

@Composable
private fun SendButtonLabel(colors: ToolkitColors) = Text("Send", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

private fun sendAfterDismiss(
    passdown: Passdown,
    showStaleWarning: MutableState<Boolean>,
    context: Context,
    savedPassdowns: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown?>
) {
    // Hides the warning and sends the record with its original date.
    showStaleWarning.value = false
    handleSend(context, savedPassdowns, selectedPassdown, passdown)
}

@Composable
private fun SendAnywayLabel(colors: ToolkitColors) = Text("Send Anyway", color = colors.warning, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

private fun updateDateAndSendAnyway(
    passdown: Passdown,
    context: Context,
    savedPassdowns: MutableState<List<Passdown>>,
    selectedPassdown: MutableState<Passdown?>,
    showStaleWarning: MutableState<Boolean>
) {
    handleUpdateDateAndSend(context, savedPassdowns, selectedPassdown, showStaleWarning, passdown)
}

private fun hideSendWarning(showStaleWarning: MutableState<Boolean>) {
    showStaleWarning.value = false
}

@Composable
private fun CancelButtonLabel(colors: ToolkitColors) = Text("Cancel", color = colors.textMuted, fontSize = 12.sp)

private fun dialFboPhone(passdown: Passdown, context: Context) {
    // ACTION_DIAL opens the dialer with the number filled in and places no call. Example: '(555)
    // 555-0100' becomes 'tel:+15555550100'.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phoneToTel(passdown.fboPhone)}"))
    // Ignored when no app can handle the dial intent
    try { context.startActivity(intent) } catch (e: Exception) {}
}

private fun editPassdown(passdown: Passdown, handleEdit: (Passdown) -> Unit) {
    handleEdit(passdown)
}

@Composable
private fun EditButtonLabel(colors: ToolkitColors) = Text("Edit", color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

private fun showDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) {
    showDeleteConfirm.value = true
}

@Composable
private fun DeleteButtonLabel(colors: ToolkitColors) = Text("Delete", color = colors.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

private fun confirmDelete(passdown: Passdown, handleDelete: (String) -> Unit) {
    // Runs only from the confirmation row's button. handleDelete also returns to the archive list.
    handleDelete(passdown.id)
}

@Composable
private fun ConfirmDeleteLabel(colors: ToolkitColors) = Text("Confirm Delete", color = colors.danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)

private fun hideDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) {
    showDeleteConfirm.value = false
}

@Composable
private fun CancelDeleteLabel(colors: ToolkitColors) = Text("Cancel", color = colors.textMuted, fontSize = 13.sp)

// ─── Screens ──────────────────────────────────────────────────────────────────

/** The Entry / Archive / Import switch; items are (key, label) and [active] is a key. */
@Composable
private fun PillNavCompact(
    items: List<Pair<String, String>>,
    active: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        // The selector works by index: the active key becomes its position, and a chosen position
        // maps back to its key. An active key that matches no item gives -1.
        SegmentedSelector(items.map { it.second }, items.indexOfFirst { it.first == active }) { onSelect(items[it].first) }
    }
}

/** One line of feedback: type "success" in the accent colour, anything else as an error. */
@Composable
private fun StatusMessage(type: String, message: String) {
    val colors = ToolkitTheme.colors
    // Any type other than 'success' gets the error style.
    val success = type == "success"
    Text(
        message,
        color = if (success) colors.accent else colors.danger,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (success) colors.resultBg else colors.dangerBg)
            .padding(12.dp),
    )
}

/**
 * A labelled field in ToolkitTextField's look that also takes a modifier, keyboard options and a
 * placeholder; singleLine = false gives a notes box.
 */
@Composable
private fun PTTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    placeholder: @Composable (() -> Unit)? = null,
    singleLine: Boolean = true,
) {
    val colors = ToolkitTheme.colors
    // The label is emitted as a sibling before the field, so inside a Column it sits above the
    // field. modifier applies only to the text field.
    FieldLabel(label)
    // Multi-line fields start three lines tall.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = placeholder,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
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
 * The entry form. Registration, airport, FBO and crew suggest from the saved lookups; the FBO
 * phone is formatted when the field is left.
 */
@Composable
private fun PassdownForm(
    registration: String,
    onRegistrationChange: (String) -> Unit,
    date: String,
    onDateChange: (String) -> Unit,
    airport: String,
    onAirportChange: (String) -> Unit,
    fbo: String,
    onFboChange: (String) -> Unit,
    fboPhone: String,
    onFboPhoneChange: (String) -> Unit,
    pic: String,
    onPicChange: (String) -> Unit,
    sic: String,
    onSicChange: (String) -> Unit,
    ca1: String,
    onCa1Change: (String) -> Unit,
    oncomingPic: String,
    onOncomingPicChange: (String) -> Unit,
    oncomingSic: String,
    onOncomingSicChange: (String) -> Unit,
    maintenance: String,
    onMaintenanceChange: (String) -> Unit,
    narrative: String,
    onNarrativeChange: (String) -> Unit,
    lookups: Map<String, List<String>>,
    editingId: String?,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = ToolkitTheme.colors
    // The five crew fields share the single crew suggestion list.
    val crew = lookups["crew"].orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // These positional arguments (label, value, callback, suggestions) match the private
        // AutocompleteField, not the public one.
        AutocompleteField("Registration", registration, onRegistrationChange, lookups["registration"].orEmpty(), autoCapitalize = true)
        PTTextField("Date", date, onDateChange, placeholder = { datePlaceholder(colors) })
        AutocompleteField("Airport", airport, onAirportChange, lookups["airport"].orEmpty(), autoCapitalize = true)
        AutocompleteField("FBO", fbo, onFboChange, lookups["fbo"].orEmpty())
        // The phone field formats itself when focus leaves it, through onPhoneFocusChange and
        // formatPhone.
        PTTextField(
            "FBO Phone",
            fboPhone,
            onFboPhoneChange,
            Modifier.fillMaxWidth().onFocusChanged { onPhoneFocusChange(fboPhone, onFboPhoneChange, it) },
            KeyboardOptions(keyboardType = KeyboardType.Phone),
            placeholder = { phonePlaceholder(colors) },
        )
        AutocompleteField("PIC", pic, onPicChange, crew)
        AutocompleteField("SIC", sic, onSicChange, crew)
        AutocompleteField("Lead CA", ca1, onCa1Change, crew)
        AutocompleteField("Oncoming PIC", oncomingPic, onOncomingPicChange, crew)
        AutocompleteField("Oncoming SIC", oncomingSic, onOncomingSicChange, crew)
        PTTextField("Maintenance Status", maintenance, onMaintenanceChange, placeholder = { oilPlaceholder(colors) }, singleLine = false)
        PTTextField("Narrative", narrative, onNarrativeChange, placeholder = { colors.notesPlaceholder() }, singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onSave, colors = ButtonDefaults.buttonColors(containerColor = colors.accent)) {
                saveButtonLabel(editingId)
            }
            // In PassdownModule, Cancel clears the form and returns to the archive.
            TextButton(onClick = onCancel) { CancelButtonLabel(colors) }
        }
    }
}

/**
 * The archive, newest first as stored, narrowed by the search text (anywhere in the plain text),
 * the date prefix, the registration and the sent filter. A selected record shows its detail, and
 * "Manage Saved Entries" the lookups and retention.
 */
@Composable
private fun PassdownHistory(
    passdowns: List<Passdown>,
    selected: Passdown?,
    onSelect: (Passdown?) -> Unit,
    onEdit: (Passdown) -> Unit,
    onDelete: (String) -> Unit,
    onNewPassdown: () -> Unit,
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    searchDate: String,
    onSearchDateChange: (String) -> Unit,
    searchRegistration: String,
    onSearchRegistrationChange: (String) -> Unit,
    passdownsState: MutableState<List<Passdown>>,
    selectedState: MutableState<Passdown?>,
    lookupsState: MutableState<Map<String, List<String>>>,
) {
    val context = LocalContext.current
    val colors = ToolkitTheme.colors
    // Both values are remembered here, so they reset whenever the Archive tab leaves composition.
    var managing by remember { mutableStateOf(false) }
    var filter by remember { mutableStateOf(PassdownFilter.ALL) }
    // The manage view takes precedence over an open detail view, which takes precedence over the
    // list.
    if (managing) {
        PassdownManage(passdownsState, lookupsState, onBack = { managing = false })
        return
    }
    if (selected != null) {
        PassdownDetail(selected, passdownsState, selectedState, onBack = { onSelect(null) }, onEdit, onDelete)
        return
    }
    // A record must meet every condition. Empty search fields match everything, because every
    // string contains and starts with ''. The date filter is a prefix, so '2026-05' keeps a whole
    // month. The text search covers the whole plain text, headings included, so a word such as
    // 'crew' matches every record.
    val filtered = passdowns.filter { p ->
        passdownToPlainText(p).contains(searchText.trim(), ignoreCase = true) &&
            p.date.startsWith(searchDate.trim()) &&
            p.registration.contains(searchRegistration.trim(), ignoreCase = true) &&
            when (filter) {
                PassdownFilter.ALL -> true
                PassdownFilter.SENT -> p.lastSentAt.isNotEmpty()
                PassdownFilter.UNSENT -> p.lastSentAt.isEmpty()
            }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onNewPassdown) { newButtonLabel(colors) }
            // Export takes exactly the filtered records and is disabled when none match.
            TextButton(onClick = { exportBatchPtz(context, filtered) }, enabled = filtered.isNotEmpty()) {
                exportButtonLabel(filtered, colors)
            }
        }
        PTTextField("Search", searchText, onSearchTextChange)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f)) {
                PTTextField("Date", searchDate, onSearchDateChange, placeholder = { datePlaceholder(colors) })
            }
            Column(Modifier.weight(1f)) { PTTextField("Registration", searchRegistration, onSearchRegistrationChange) }
        }
        // The selector index is the enum ordinal, and a choice maps back through entries.
        SegmentedSelector(listOf("All", "Sent", "Unsent"), filter.ordinal) { filter = PassdownFilter.entries[it] }
        if (filtered.isEmpty()) UnavailableMessage("No passdowns found.")
        filtered.forEach { p ->
            // Unsent records carry the warning colour on their bar.
            val bar = if (p.lastSentAt.isEmpty()) colors.warning else colors.accent
            // The accent bar is drawn after the clip and before the padding in the chain, so it is
            // clipped to the rounded corners and sits on the row's outer left edge.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                    .drawWithContent { drawAccentBar(bar) }
                    .clickable { onSelect(p) }
                    .padding(12.dp),
            ) {
                Text("${p.registration} · ${p.airport.ifEmpty { "—" }}", color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${formatDatePilot(p.date)} · ${if (p.lastSentAt.isEmpty()) "Not sent" else "Sent"}",
                    color = colors.textMuted,
                    fontSize = 12.sp,
                )
            }
        }
        TextButton(onClick = { managing = true }) { manageLinkLabel(colors) }
    }
}

/** One record as its plain text, with Copy, Send (stale-date check), dial, Edit and Delete. */
@Composable
private fun PassdownDetail(
    passdown: Passdown,
    passdownsState: MutableState<List<Passdown>>,
    selectedState: MutableState<Passdown?>,
    onBack: () -> Unit,
    onEdit: (Passdown) -> Unit,
    onDelete: (String) -> Unit,
) {
    val context = LocalContext.current
    val colors = ToolkitTheme.colors
    val clipboardManager = LocalClipboardManager.current
    // These flags are keyed on the record id, so they reset when a different record is opened.
    val textCopied = remember(passdown.id) { mutableStateOf(false) }
    val staleWarning = remember(passdown.id) { mutableStateOf(false) }
    val deleteConfirm = remember(passdown.id) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = onBack) { HistoryButtonLabel(colors) }
        // The monospace font keeps the indented crew lines aligned as in the shared text.
        Text(passdownToPlainText(passdown), color = colors.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        // The dial button appears only when an FBO phone is stored.
        if (passdown.fboPhone.isNotEmpty()) {
            TextButton(onClick = { dialFboPhone(passdown, context) }) {
                Text("☎ ${passdown.fboPhone}", color = colors.accent, fontSize = 13.sp)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { copyPassdownToClipboard(clipboardManager, passdown, textCopied) }) {
                CopyButtonLabel(colors, textCopied)
            }
            // Send goes through the stale-date check. A completed send updates selectedState, so
            // this view redraws with the sent copy.
            TextButton(onClick = { sendWithStaleCheck(passdown, staleWarning, context, passdownsState, selectedState) }) {
                SendButtonLabel(colors)
            }
            TextButton(onClick = { editPassdown(passdown, onEdit) }) { EditButtonLabel(colors) }
            TextButton(onClick = { showDeleteConfirm(deleteConfirm) }) { DeleteButtonLabel(colors) }
        }
        // The warning offers three choices: send with the old date, change the date to today and
        // send, or cancel.
        if (staleWarning.value) {
            Text(
                "⚠ This passdown is dated ${formatDatePilot(passdown.date)}, not today.",
                color = colors.warning,
                fontSize = 13.sp,
            )
            TextButton(onClick = { sendAfterDismiss(passdown, staleWarning, context, passdownsState, selectedState) }) {
                SendAnywayLabel(colors)
            }
            TextButton(
                onClick = { updateDateAndSendAnyway(passdown, context, passdownsState, selectedState, staleWarning) },
                colors = ButtonDefaults.textButtonColors(contentColor = colors.accent),
                content = PassdownLabels.updateToTodayAndSendLabel,
            )
            TextButton(onClick = { hideSendWarning(staleWarning) }) { CancelButtonLabel(colors) }
        }
        // Deleting needs a second tap on Confirm Delete.
        if (deleteConfirm.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = { confirmDelete(passdown, onDelete) }) { ConfirmDeleteLabel(colors) }
                TextButton(onClick = { hideDeleteConfirm(deleteConfirm) }) { CancelDeleteLabel(colors) }
            }
        }
    }
}

/** The saved lookup entries by type, each deletable, Clear All with confirmation, and retention. */
@Composable
private fun PassdownManage(
    passdownsState: MutableState<List<Passdown>>,
    lookupsState: MutableState<Map<String, List<String>>>,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val colors = ToolkitTheme.colors
    val clearConfirmVisible = remember { mutableStateOf(false) }
    // The field holds text, so partial input can be typed. A value is saved only when it parses as
    // an Int, and an empty field keeps the last saved value. Zero or less turns purging off. A new
    // value takes effect the next time PassdownModule is composed and purges.
    var retention by remember { mutableStateOf(getRetentionMonths(context).toString()) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = onBack) { HistoryLabel(colors) }
        PTTextField(
            "Keep Passdowns (months)",
            retention,
            { retention = it; it.toIntOrNull()?.let { months -> saveRetentionMonths(context, months) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // Types with no entries are hidden. The others appear in the map's order, which refresh
        // and refreshData both build as registration, airport, fbo, crew.
        lookupsState.value.filterValues { it.isNotEmpty() }.forEach { (type, values) ->
            FieldLabel(type.uppercase())
            values.forEach { value ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(value, color = colors.text, fontSize = 13.sp)
                    TextButton(onClick = { deleteEntry(context, type, value, passdownsState, lookupsState) }) {
                        DeleteEntryLabel(colors)
                    }
                }
            }
        }
        // Clearing all lookups needs the confirmation row first.
        if (readFlag(clearConfirmVisible)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = { clearAllEntries(context, passdownsState, lookupsState, clearConfirmVisible) }) {
                    ConfirmClearAllLabel(colors)
                }
                TextButton(onClick = { hideClearConfirm(clearConfirmVisible) }) { CancelClearLabel(colors) }
            }
        } else {
            TextButton(onClick = { showClearConfirm(clearConfirmVisible) }) { ClearAllLabel(colors) }
        }
    }
}

/**
 * Picks a .ptz with the system picker and parses it at once; the preview marks each record new or
 * already stored, starts with the new ones selected, and Import saves the selection.
 */
@Composable
private fun PassdownImport(
    file: Uri?,
    onFileSelect: (Uri) -> Unit,
    onParse: () -> Unit,
    importedPassdowns: List<Passdown>,
    existingIds: Set<String>,
    newIds: Set<String>,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    status: Pair<String, String>?,
    busy: Boolean,
    confirmActive: Boolean,
    selectedIds: MutableState<Set<String>>,
) {
    val colors = ToolkitTheme.colors
    // GetContent returns null when the picker is cancelled, and then nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            onFileSelect(uri)
            // Parsing starts as soon as a file is chosen, with no separate parse step.
            onParse()
        }
    }
    // Whenever the set of new IDs changes, the selection is reset to it, so a fresh preview starts
    // with only the unseen records ticked. The effect also reruns when this tab re-enters
    // composition, which replaces any manual choices.
    LaunchedEffect(newIds) { setSelectedIds(selectedIds, newIds) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The button is disabled while busy or confirmActive is set.
        Button(
            onClick = { launchImport(launcher) },
            enabled = !busy && !confirmActive,
            colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
        ) {
            Text("Choose .ptz File", color = colors.surface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        file?.lastPathSegment?.let { Text(it, color = colors.textMuted, fontSize = 12.sp) }
        status?.let { (type, message) -> StatusMessage(type, message) }
        if (importedPassdowns.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = { selectAllIds(importedPassdowns, selectedIds) }) { SelectAllLabel(colors) }
                TextButton(onClick = { clearSelection(selectedIds) }) { SelectNoneLabel(colors) }
            }
            importedPassdowns.forEach { p ->
                val checked = p.id in selectedIds(selectedIds)
                // Tapping the row toggles using the checked value from this composition, while the
                // checkbox passes its own new state. Either way, the next recomposition reads the
                // selection again.
                Row(
                    Modifier.fillMaxWidth().clickable { updateSelection(checked, p, selectedIds) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = checked, onCheckedChange = { onRowCheckedChange(p, selectedIds, it) })
                    Column {
                        Text("${p.registration} · ${formatDatePilot(p.date)}", color = colors.text, fontSize = 13.sp)
                        // Records marked 'Already stored' can still be ticked, and importing them
                        // replaces the stored copy.
                        Text(
                            if (p.id in existingIds) "Already stored" else "New",
                            color = if (p.id in existingIds) colors.textMuted else colors.accent,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = colors.accent)) {
                    // The count covers the whole selection, so after Select All it includes stored
                    // records.
                    ImportButtonLabel(selectedIds(selectedIds).size)
                }
                TextButton(onClick = onCancel) { CancelImportLabel(colors) }
            }
        }
    }
}
