/*
 * Reads bundled JSON assets into read-only properties of a singleton: first the reference tables
 * for flight levels and pavement subgrades, then one Aircraft per file in the aircraft asset
 * folder. init must run before anything reads these properties, and until then each one holds an
 * empty collection. Reference parsing runs inside one try, so a failure partway keeps the sections
 * already assigned and leaves later ones empty. Aircraft files are parsed independently: a failing
 * file is skipped, and its message is recorded in loadErrors under the file name without its
 * extension.
 */
package com.beltato.pilottoolkit.data

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Central data loader that reads aircraft definitions and reference data from
 * JSON assets.
 */
object DataLoader {

    private const val TAG = "DataLoader"

    // -- Aircraft --
    var aircraftRegistry: List<Aircraft> = emptyList()
        private set

    // -- Flight Level --
    var metersToFeetTable: List<FlightLevelEntry> = emptyList()
        private set
    var chinaFLAS: List<FlightLevelEntry> = emptyList()
        private set
    var chinaRVSMEastbound: Set<Int> = emptySet()
        private set
    var chinaRVSMWestbound: Set<Int> = emptySet()
        private set

    // -- Pavement --
    var pavementSubgrades: Map<String, String> = emptyMap()
        private set

    /** Per-aircraft parse errors. Empty map means all loaded successfully. */
    var loadErrors: Map<String, String> = emptyMap()
        private set

    /**
     * Neither step throws. Reference failures are only logged and aircraft failures go into
     * loadErrors, so the app continues with whatever loaded. A repeat call replaces the aircraft
     * results wholesale but replaces reference fields only where their section is present.
     */
    fun init(context: Context) {
        loadReference(context)
        loadAircraft(context)
    }

    // ── Reference data (reference.json) ──────────────────────────────────

    private fun loadReference(context: Context) {
        try {
            val json = context.assets.open("reference.json")
                .bufferedReader().use { it.readText() }
            val root = JSONObject(json)

            // Pavement subgrade lookup
            root.optJSONObject("pavementSubgrades")?.let { map ->
                pavementSubgrades = map.keys().asSequence().associateWith { map.getString(it) }
            }

            // Meters to feet table
            root.optJSONObject("metersToFeet")?.let { obj ->
                val arr = obj.optJSONArray("entries") ?: return@let
                // Each entry must be a two-element integer array, e.g. [3000, 9800] becomes
                // FlightLevelEntry(3000, 9800). A malformed entry throws and abandons the rest of
                // the reference parsing.
                metersToFeetTable = (0 until arr.length()).map { i ->
                    val pair = arr.getJSONArray(i)
                    FlightLevelEntry(pair.getInt(0), pair.getInt(1))
                }
            }

            // China FLAS
            root.optJSONObject("chinaFLAS")?.let { obj ->
                obj.optJSONArray("entries")?.let { arr ->
                    chinaFLAS = (0 until arr.length()).map { i ->
                        val pair = arr.getJSONArray(i)
                        FlightLevelEntry(pair.getInt(0), pair.getInt(1))
                    }
                }
                // The RVSM lists become sets, so repeated levels collapse and only membership
                // matters.
                obj.optJSONArray("rvsmEastbound")?.let { arr ->
                    chinaRVSMEastbound = (0 until arr.length()).map { arr.getInt(it) }.toSet()
                }
                obj.optJSONArray("rvsmWestbound")?.let { arr ->
                    chinaRVSMWestbound = (0 until arr.length()).map { arr.getInt(it) }.toSet()
                }
            }

            Log.i(TAG, "reference.json loaded: ${metersToFeetTable.size} m/ft entries, ${chinaFLAS.size} FLAS entries")
        } catch (e: Exception) {
            // Any exception lands here, after earlier sections may already have been assigned.
            Log.e(TAG, "Failed to load reference.json: ${e.message}", e)
        }
    }

    // ── Aircraft files (assets/aircraft/*.json) ──────────────────────────

    private fun loadAircraft(context: Context) {
        val aircraft = mutableListOf<Aircraft>()
        val errors = mutableMapOf<String, String>()

        val files = try {
            // assets.list can return null, which becomes an empty list. Sorting gives a stable
            // registry order by file name, e.g. "a.json" before "b.json".
            context.assets.list("aircraft")?.filter { it.endsWith(".json") }?.sorted()
                ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Cannot list aircraft/ directory: ${e.message}", e)
            emptyList()
        }

        for (file in files) {
            // The id comes from the file name, e.g. "x.json" gives "x", and keys both the Aircraft
            // and any loadErrors entry.
            val acId = file.removeSuffix(".json")
            try {
                val json = context.assets.open("aircraft/$file")
                    .bufferedReader().use { it.readText() }
                val root = JSONObject(json)
                val ac = parseAircraft(acId, root)
                aircraft.add(ac)
                Log.i(TAG, "$file loaded: ${ac.label}")
            } catch (e: Exception) {
                // Some exceptions carry no message, so a placeholder keeps the error entry
                // present.
                val msg = e.message ?: "Unknown error"
                errors[acId] = msg
                Log.e(TAG, "Failed to load $file: $msg", e)
            }
        }

        // Both are assigned only after the loop, so readers never see a partly filled list. They
        // are replaced even when empty.
        aircraftRegistry = aircraft
        loadErrors = errors

        if (errors.isNotEmpty()) {
            Log.w(TAG, "Aircraft load errors: ${errors.keys.joinToString()}")
        }
        Log.i(TAG, "Loaded ${aircraft.size} aircraft, ${errors.size} failed")
    }

    // ── JSON → data class parsing ────────────────────────────────────────

    private fun parseAircraft(id: String, ac: JSONObject): Aircraft {
        val label = ac.getString("label")
        val available = ac.getBoolean("available")

        // Weight limits (optional)
        val wl = ac.optJSONObject("weightLimits")?.let {
            WeightLimits(
                minBew = if (it.has("minBew")) it.optInt("minBew", 0) else null,
                mtow = if (it.has("mtow")) it.optInt("mtow", 0) else null,
                maxRamp = it.getInt("maxRamp")
            )
        }

        // ESWL formula
        val eswlFormula = ac.optJSONObject("eswl")?.takeIf { it.optString("type") == "formula" }
            ?.let {
                EswlConfig(
                    weightFactor = it.getDouble("weightFactor"),
                    wheelFactor = it.getDouble("wheelFactor")
                )
            }

        // ESWL thresholds
        val eswlThresh = ac.optJSONObject("eswl")?.takeIf { it.optString("type") == "thresholds" }
            ?.let {
                val sw = it.getJSONObject("singleWheel")
                val dw = it.getJSONObject("dualWheel")
                EswlThresholds(
                    singleWheel = EswlThresholdEntry(sw.getString("label"), sw.getInt("value"), sw.optString("unit", "lbs")),
                    dualWheel = EswlThresholdEntry(dw.getString("label"), dw.getInt("value"), dw.optString("unit", "lbs")),
                    note = it.getString("note")
                )
            }

        // PCN / PCR formulas
        val pcnFormulas = ac.optJSONObject("pcn")?.let { parsePavementFormulas(it) }
        val pcrFormulas = ac.optJSONObject("pcr")?.let { parsePavementFormulas(it) }

        // A missing key gives an empty string, and a JSON null is rendered by optString as the
        // text "null". Both become Kotlin null.
        val pcnError = ac.optString("pcnError").takeIf { it != "null" && it.isNotEmpty() }
        val pcrError = ac.optString("pcrError").takeIf { it != "null" && it.isNotEmpty() }

        // Fuel buckets
        val fuelBuckets = ac.optJSONArray("fuelBuckets")?.let { arr ->
            (0 until arr.length()).map { i ->
                val pair = arr.getJSONArray(i)
                // Each bucket is a two-number array mapped positionally into FuelBucket.
                FuelBucket(pair.getDouble(0), pair.getDouble(1))
            }
        }

        return Aircraft(
            id = id,
            label = label,
            available = available,
            weightLimits = wl,
            eswl = eswlFormula,
            eswlThresholds = eswlThresh,
            pcn = pcnFormulas,
            pcr = pcrFormulas,
            pcnError = pcnError,
            pcrError = pcrError,
            fuelBuckets = fuelBuckets
        )
    }

    private fun parsePavementFormulas(obj: JSONObject): PavementFormulas {
        // Both rigid and flexible are required. getJSONObject throws if either is missing, which
        // fails the aircraft.
        val rigid = obj.getJSONObject("rigid").let { parseSubgrade(it) }
        val flexible = obj.getJSONObject("flexible").let { parseSubgrade(it) }
        return PavementFormulas(rigid, flexible)
    }

    private fun parseSubgrade(obj: JSONObject): SubgradeFormulas {
        // This local helper reads from the enclosing obj. Each of A–D must carry numeric slope and
        // intercept values.
        fun linear(key: String): LinearFormula {
            val f = obj.getJSONObject(key)
            return LinearFormula(f.getDouble("slope"), f.getDouble("intercept"))
        }
        return SubgradeFormulas(
            A = linear("A"),
            B = linear("B"),
            C = linear("C"),
            D = linear("D")
        )
    }
}
