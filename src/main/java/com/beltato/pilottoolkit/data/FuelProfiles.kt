package com.beltato.pilottoolkit.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private const val PREFS_NAME = "fuel_profiles"

private fun getPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

/** Retrieve a stored fuel profile for an aircraft, or null if none exists. */
fun getFuelProfile(context: Context, aircraftId: String): FuelProfile? {
    // Key is "profile_" plus the aircraft id; save and clear use the same key.
    val json = getPrefs(context).getString("profile_$aircraftId", null) ?: return null
    return try {
        val obj = JSONObject(json)
        if (json.trimStart().startsWith("[")) {
            // Plain array of buckets without a name
            val arr = JSONArray(json)
            val buckets = (0 until arr.length()).map { i ->
                val b = arr.getJSONArray(i)
                // A bucket is read by position as [stageLength, fuelBurn], the order
                // saveFuelProfile writes.
                FuelBucket(b.getDouble(0), b.getDouble(1))
            }
            FuelProfile("Custom", buckets)
        } else {
            // Object format: {name, buckets}
            val name = obj.optString("name", "Custom")
            val arr = obj.getJSONArray("buckets")
            val buckets = (0 until arr.length()).map { i ->
                val b = arr.getJSONArray(i)
                FuelBucket(b.getDouble(0), b.getDouble(1))
            }
            FuelProfile(name, buckets)
        }
    } catch (_: Exception) {
        // Fallback: stored value is just an array of buckets
        try {
            // Any failure in the object path, including a malformed bucket, lands here before the
            // value is given up on.
            val arr = JSONArray(json)
            val buckets = (0 until arr.length()).map { i ->
                val b = arr.getJSONArray(i)
                FuelBucket(b.getDouble(0), b.getDouble(1))
            }
            FuelProfile("Custom", buckets)
        } catch (_: Exception) {
            // An unreadable stored value is treated the same as no profile.
            null
        }
    }
}

/** Save a fuel profile (lookup table) for an aircraft to SharedPreferences. */
fun saveFuelProfile(context: Context, aircraftId: String, name: String, buckets: List<FuelBucket>) {
    val obj = JSONObject()
    obj.put("name", name)
    val arr = JSONArray()
    for (bucket in buckets) {
        // Holds two values, stageLength then fuelBurn; every reader depends on this order.
        val pair = JSONArray()
        pair.put(bucket.stageLength)
        pair.put(bucket.fuelBurn)
        arr.put(pair)
    }
    obj.put("buckets", arr)
    // apply() writes to disk in the background, but later reads in this process already see the
    // new value.
    getPrefs(context).edit().putString("profile_$aircraftId", obj.toString()).apply()
}

/** Remove the stored fuel profile for an aircraft. */
fun clearFuelProfile(context: Context, aircraftId: String) {
    getPrefs(context).edit().remove("profile_$aircraftId").apply()
}

/** Get all custom fuel profiles keyed by aircraft ID. */
fun getAllFuelProfiles(context: Context): Map<String, FuelProfile> {
    val result = mutableMapOf<String, FuelProfile>()
    // Only aircraft in the registry are checked, so profiles stored under other ids are left out.
    for (aircraft in aircraftRegistry) {
        getFuelProfile(context, aircraft.id)?.let { result[aircraft.id] = it }
    }
    return result
}

/**
 * Parse a two-column CSV string (stageLength,fuelBurn) into fuel buckets.
 * Supports both headed and headerless CSV. Returns the parsed list sorted by
 * stage length, or an error message string. Exactly one of the pair's members
 * is non-null.
 */
fun parseBucketCSV(text: String): Pair<List<FuelBucket>?, String?> {
    val lines = text.trim().lines().filter { it.isNotBlank() }
    if (lines.isEmpty()) return Pair(null, "File is empty.")

    val firstCells = lines[0].split(",").map { it.trim() }
    // The first row is taken as a header when its first cell is not a number: "stage,burn" is
    // dropped, "100,2.5" is kept.
    val looksHeader = firstCells.firstOrNull()?.toDoubleOrNull() == null
    val rows = if (looksHeader) lines.drop(1) else lines
    if (rows.isEmpty()) return Pair(null, "No data rows found.")

    // The returns inside this lambda exit parseBucketCSV itself. Row numbers count data rows from
    // 1, after any header. Columns past the second are ignored.
    val buckets = rows.mapIndexed { i, line ->
        val cells = line.split(",").map { it.trim() }
        if (cells.size < 2)
            return Pair(null, "Row ${i + 1}: expected 2 columns, found ${cells.size}.")
        val length = cells[0].toDoubleOrNull()
        val burn = cells[1].toDoubleOrNull()
        if (length == null || burn == null)
            return Pair(null, "Row ${i + 1}: non-numeric value.")
        if (length < 0 || burn < 0)
            return Pair(null, "Row ${i + 1}: negative values not allowed.")
        FuelBucket(length, burn)
    }

    // Duplicate stage lengths are kept, in their input order.
    val sorted = if (buckets.size > 1) buckets.sortedBy { it.stageLength } else buckets
    return Pair(sorted, null)
}

/**
 * Export a fuel profile to a JSON file and launch the share sheet.
 */
fun exportFuelProfileJSON(context: Context, aircraftId: String, profile: FuelProfile) {
    val json = JSONObject().apply {
        put("format", "pilot-toolkit-fuel-profile")
        put("version", 1)
        put("aircraft", aircraftId)
        put("aircraftLabel", getAircraftById(aircraftId).label)
        put("name", profile.name)
        // Only the buckets array, format, name and aircraft are read back by parseFuelProfileJSON.
        put("entries", profile.buckets.size)
        val arr = JSONArray()
        for (b in profile.buckets) {
            val pair = JSONArray()
            pair.put(b.stageLength)
            pair.put(b.fuelBurn)
            arr.put(pair)
        }
        put("buckets", arr)
    }

    // For example, "Std Cruise" becomes "Std_Cruise".
    val sanitizedName = profile.name.replace(Regex("[^A-Za-z0-9_-]"), "_")
    val exportFileName = "FUEL_PROFILE_${sanitizedName}_${aircraftId}.json"
    val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
    val exportFile = File(exportDir, exportFileName)
    // Replaces any earlier export that has the same file name.
    exportFile.writeText(json.toString(2))

    // Throws if the authority or the file location does not match the app's FileProvider setup.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", exportFile
    )
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(sendIntent, "Share fuel profile"))
}

/**
 * Parse fuel profile JSON text. Returns (profileName, aircraftId, buckets) or throws.
 */
fun parseFuelProfileJSON(text: String): Triple<String, String, List<FuelBucket>> {
    val json = JSONObject(text)
    // This must match the marker written by exportFuelProfileJSON.
    require(json.optString("format") == "pilot-toolkit-fuel-profile") { "Not a valid fuel profile file." }
    val bucketsArray = json.getJSONArray("buckets")
    require(bucketsArray.length() > 0) { "No bucket data found." }
    val name = json.optString("name", "Imported")
    // Yields an empty string when the file names no aircraft.
    val aircraft = json.optString("aircraft", "")
    val buckets = (0 until bucketsArray.length()).map { i ->
        val b = bucketsArray.getJSONArray(i)
        FuelBucket(b.getDouble(0), b.getDouble(1))
    }.sortedBy { it.stageLength }
    return Triple(name, aircraft, buckets)
}
