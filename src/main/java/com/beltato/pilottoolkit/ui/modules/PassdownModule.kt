package com.beltato.pilottoolkit.ui.modules

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════════════════
//  Passdown Module  —  storage, lookups, retention, phone helpers
// ═══════════════════════════════════════════════════════════════════════════════

private const val PREFS_NAME      = "passdown_storage"
private const val KEY_PASSDOWNS   = "passdowns_json"
private const val KEY_LOOKUPS     = "lookups_json"
private const val KEY_RETENTION   = "retention_months"

// ─── Storage helpers ──────────────────────────────────────────────────────────

private fun getPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

/**
 * Retention defaults to 12 months when unset.
 */
fun getRetentionMonths(context: Context): Int = getPrefs(context).getInt(KEY_RETENTION, 12)
fun saveRetentionMonths(context: Context, months: Int) {
    getPrefs(context).edit().putInt(KEY_RETENTION, months).apply()
}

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
    // The key is omitted when empty. The reader defaults it back to "".
    if (p.lastSentAt.isNotEmpty()) put("lastSentAt", p.lastSentAt)
}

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

fun getAllPassdowns(context: Context): List<Passdown> {
    val prefs = getPrefs(context)
    // A missing key reads as an empty list. Corrupt stored JSON throws JSONException.
    val json = prefs.getString(KEY_PASSDOWNS, "[]") ?: "[]"
    val arr = JSONArray(json)
    val list = mutableListOf<Passdown>()
    for (i in 0 until arr.length()) {
        list += jsonToPassdown(arr.getJSONObject(i))
    }
    // createdAt is sorted as a string, so records with an empty createdAt come last.
    return list.sortedByDescending { it.createdAt }
}

fun savePassdownRecord(context: Context, p: Passdown) {
    val prefs = getPrefs(context)
    val list = getAllPassdowns(context).toMutableList()
    // Matching is by id. Only the first record with that id is replaced.
    val idx = list.indexOfFirst { it.id == p.id }
    if (idx >= 0) {
        list[idx] = p
    } else {
        // A new record goes to the front, but readers re-sort by createdAt anyway.
        list.add(0, p)
    }
    val arr = JSONArray()
    list.forEach { arr.put(passdownToJson(it)) }
    prefs.edit().putString(KEY_PASSDOWNS, arr.toString()).apply()
}

fun deletePassdownRecord(context: Context, id: String) {
    val prefs = getPrefs(context)
    val list = getAllPassdowns(context).filter { it.id != id }
    val arr = JSONArray()
    list.forEach { arr.put(passdownToJson(it)) }
    prefs.edit().putString(KEY_PASSDOWNS, arr.toString()).apply()
}

/** Delete records older than [months] months. Returns count deleted. */
fun purgeOldPassdowns(context: Context, months: Int): Int {
    // A zero or negative retention disables purging and reports nothing deleted.
    if (months <= 0) return 0
    val cal = Calendar.getInstance()
    // Month arithmetic is in local time, e.g. months = 12 on 2026-05-01 gives a cutoff of
    // 2025-05-01T… at the current time of day.
    cal.add(Calendar.MONTH, -months)
    val cutoff = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        .format(cal.time)
    val all = getAllPassdowns(context)
    // createdAt and cutoff are compared as strings, which matches time order only while createdAt
    // uses the same zero-padded "yyyy-MM-ddTHH:mm:ss" layout. Records with an empty createdAt are
    // always kept.
    val kept = all.filter { it.createdAt >= cutoff || it.createdAt.isEmpty() }
    val deleted = all.size - kept.size
    // Storage is rewritten only when something was removed.
    if (deleted > 0) {
        val arr = JSONArray()
        kept.forEach { arr.put(passdownToJson(it)) }
        getPrefs(context).edit().putString(KEY_PASSDOWNS, arr.toString()).apply()
    }
    return deleted
}

// ─── Lookups ──────────────────────────────────────────────────────────────────

fun getLookups(context: Context, type: String): List<String> {
    val prefs = getPrefs(context)
    val json = prefs.getString(KEY_LOOKUPS, "{}") ?: "{}"
    val obj = JSONObject(json)
    // An unknown type has no array and yields an empty list.
    val arr = obj.optJSONArray(type) ?: return emptyList()
    return (0 until arr.length()).map { arr.getString(it) }.sorted()
}

fun addLookup(context: Context, type: String, value: String) {
    if (value.isBlank()) return
    val prefs = getPrefs(context)
    val obj = JSONObject(prefs.getString(KEY_LOOKUPS, "{}") ?: "{}")
    val arr = obj.optJSONArray(type) ?: JSONArray()
    // The set drops exact duplicates. Only the new value is trimmed, and existing entries are kept
    // as stored.
    val items = (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
    items.add(value.trim())
    obj.put(type, JSONArray(items.toList()))
    prefs.edit().putString(KEY_LOOKUPS, obj.toString()).apply()
}

fun deleteLookup(context: Context, type: String, value: String) {
    val prefs = getPrefs(context)
    val obj = JSONObject(prefs.getString(KEY_LOOKUPS, "{}") ?: "{}")
    val arr = obj.optJSONArray(type) ?: return
    // The value is matched exactly, untrimmed, and every equal entry is removed.
    val items = (0 until arr.length()).map { arr.getString(it) }.filter { it != value }
    obj.put(type, JSONArray(items))
    prefs.edit().putString(KEY_LOOKUPS, obj.toString()).apply()
}

fun clearAllLookups(context: Context) {
    getPrefs(context).edit().putString(KEY_LOOKUPS, "{}").apply()
}

// ─── Phone helpers ────────────────────────────────────────────────────────────

/** Normalize 10-digit phone input to (XXX) XXX-XXXX format; anything else is returned as is. */
fun formatPhone(raw: String): String {
    val digits = raw.replace(Regex("\\D"), "")
    return when {
        // Example: "123.456.7890" becomes "(123) 456-7890".
        digits.length == 10 -> "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
        else -> raw
    }
}

/** Convert formatted phone to a dialable number string. */
fun phoneToTel(formatted: String): String {
    val digits = formatted.replace(Regex("\\D"), "")
    return when {
        // Ten digits are treated as a +1 number, e.g. "(123) 456-7890" becomes "+11234567890".
        digits.length == 10 -> "+1$digits"
        // A leading plus is kept, and every other non-digit is stripped.
        formatted.trim().startsWith("+") -> "+$digits"
        else -> digits
    }
}

// ─── Date formatting ──────────────────────────────────────────────────────────

/** "2026-05-01" → "1 May 2026" */
fun formatDatePilot(dateStr: String): String {
    val months = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
    val parts = dateStr.split("-")
    if (parts.size != 3) return dateStr
    // "05" becomes 5. A non-numeric day is kept as written.
    val day   = parts[2].toIntOrNull() ?: parts[2]
    // An unparseable month counts as January. A number outside 1–12 shows as "?".
    val month = months.getOrElse((parts[1].toIntOrNull() ?: 1) - 1) { "?" }
    val year  = parts[0]
    return "$day $month $year"
}

// ─── Plain-text sharing ───────────────────────────────────────────────────────

fun passdownToPlainText(p: Passdown): String {
    // Example: "2026-05-01" gives "1 MAY 2026".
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
        if (p.oncomingPic.isNotEmpty() || p.oncomingSic.isNotEmpty()) {
            add("")
            add("ONCOMING CREW:")
            if (p.oncomingPic.isNotEmpty()) add("  PIC: ${p.oncomingPic}")
            if (p.oncomingSic.isNotEmpty()) add("  SIC: ${p.oncomingSic}")
        }
        add("")
        add("MAINTENANCE STATUS:")
        add(p.maintenance.ifEmpty{"(none)"})
        add("")
        add("NARRATIVE:")
        add(p.narrative.ifEmpty{"(none)"})
    }
    return lines.joinToString("\n")
}

// ─── Today's date string ──────────────────────────────────────────────────────

fun todayDate(): String {
    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    // The date is the device's local calendar day.
    sdf.timeZone = java.util.TimeZone.getDefault()
    return sdf.format(java.util.Date())
}

// ─── .ptz file I/O ────────────────────────────────────────────────────────────

@Throws(IOException::class, JSONException::class)
fun parsePtzStream(inputStream: InputStream): List<Passdown> {
    // The input must be a gzip-compressed JSON array. Closing the gzip stream also closes
    // inputStream, and the whole text is read into memory.
    val jsonText = GZIPInputStream(inputStream).use { gz ->
        gz.bufferedReader(Charsets.UTF_8).readText()
    }
    val arr = JSONArray(jsonText)
    val out = mutableListOf<Passdown>()
    for (i in 0 until arr.length()) {
        out += jsonToPassdown(arr.getJSONObject(i))
    }
    // Records without an id are dropped because storage matches records by id.
    return out.filter { it.id.isNotBlank() }
}
