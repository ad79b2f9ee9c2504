/*
 * Shows a Compose screen that checks how old the oceanic radio frequency page is for the selected
 * region, then warns when that page is stale or carries an unexpected date. A fetch tries each URL
 * in ARINC_URLS for the region in turn, on the IO dispatcher, and takes the first result that has
 * a timestamp. Page age in minutes comes from that timestamp and a clock that ticks each minute.
 * Switching region clears all result state. A fetch that finishes after a switch is dropped, so
 * one region's date is never shown under the other.
 */
package com.beltato.pilottoolkit.ui.modules

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltato.pilottoolkit.ui.components.SegmentedSelector
import com.beltato.pilottoolkit.ui.theme.ToolkitTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each region has two URLs that are tried in list order; the first is also the default target of
 * the open-page button.
 */
private val ARINC_URLS = mapOf(
    "atlantic" to listOf(
        "https://www.radio.arinc.net/atlantic/",
        "https://radio.arinc.net/atlantic/",
    ),
    "pacific" to listOf(
        "https://www.radio.arinc.net/pacific/",
        "https://radio.arinc.net/pacific/",
    ),
)

/**
 * Reads the page's "Valid from" stamp, or null when it has none. It is top level so that
 * fetchPageResult can parse the page it fetches.
 */
internal fun parseValidFrom(html: String, region: String): ParseResult? {
    // Month indices are zero-based to match Calendar.MONTH. The lookup is case-sensitive even
    // though the regex ignores case, so a month spelled other than as a key gives null.
    val months = mapOf(
        "Jan" to 0, "Feb" to 1, "Mar" to 2, "Apr" to 3,
        "May" to 4, "Jun" to 5, "Jul" to 6, "Aug" to 7,
        "Sep" to 8, "Oct" to 9, "Nov" to 10, "Dec" to 11,
    )
    // Time range format first: Valid from Mon. D, YYYY, HHMMZ - HHMMZ (uses the end time)
    val rangePattern = Regex(
        """Valid from\s+(\w+)\.\s+(\d+),\s+(\d{4}),\s+(\d{4})Z\s*-\s*(\d{4})Z""",
        RegexOption.IGNORE_CASE
    )
    // The range form is tried first because the simple pattern would also match the start of a
    // range stamp and take the start time instead of the end time.
    rangePattern.find(html)?.let { m ->
        val mon = months[m.groupValues[1]] ?: return null
        val day = m.groupValues[2].toInt()
        val year = m.groupValues[3].toInt()
        // Group 5 is the end time of the range; for "Mar. 5, ..., 1200Z - 1800Z" this gives month
        // 2, day 5 and 18:00 UTC.
        val hhmm = m.groupValues[5]
        val hh = hhmm.substring(0, 2).toInt()
        val mm = hhmm.substring(2, 4).toInt()
        // The calendar is built in UTC so the Date stands for the stamp's Zulu time, whatever the
        // device zone is.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.set(year, mon, day, hh, mm, 0)
        // Milliseconds would otherwise keep the value from the moment getInstance was called.
        cal.set(Calendar.MILLISECOND, 0)
        return ParseResult(cal.time, year, mon, day)
    }
    // Simple format: Valid from Mon. D, YYYY, HHMMZ
    val simplePattern = Regex(
        """Valid from\s+(\w+)\.\s+(\d+),\s+(\d{4}),\s+(\d{4})Z""",
        RegexOption.IGNORE_CASE
    )
    val m = simplePattern.find(html) ?: return null
    val mon = months[m.groupValues[1]] ?: return null
    val day = m.groupValues[2].toInt()
    val year = m.groupValues[3].toInt()
    val hhmm = m.groupValues[4]
    val hh = hhmm.substring(0, 2).toInt()
    val mm = hhmm.substring(2, 4).toInt()
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    cal.set(year, mon, day, hh, mm, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return ParseResult(cal.time, year, mon, day)
}

/**
 * Keeps the screen state below for the life of the composition; lambdas launched from this scope
 * write to it after suspension.
 */
@Composable
fun HFModule() {
    val colors = ToolkitTheme.colors
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var region by remember { mutableStateOf("atlantic") }
    var pageDate by remember { mutableStateOf<Date?>(null) }
    var dateMismatch by remember { mutableStateOf(false) }
    var fetchError by remember { mutableStateOf<String?>(null) }
    var isFetching by remember { mutableStateOf(false) }
    // The key always exists in the map, so !! cannot throw here.
    var resolvedUrl by remember { mutableStateOf(ARINC_URLS["atlantic"]!!.first()) }

    // Tick every minute to update "ago" display
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so it runs once and is cancelled when the screen leaves composition. It only
    // drives recomposition of the age text.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            now = System.currentTimeMillis()
        }
    }

    // -1 means no page date yet. For example, a page stamped 10:00Z checked at 14:30Z gives 270
    // minutes, which is old and shows "4h 30m ago".
    val pageAgeMinutes = pageDate?.let { ((now - it.time) / 60_000).toInt() } ?: -1
    val isOld = pageAgeMinutes >= 240
    val ageText = when {
        pageAgeMinutes < 0 -> null
        pageAgeMinutes < 1 -> "Just now"
        pageAgeMinutes < 60 -> "${pageAgeMinutes}m ago"
        // At 1500 minutes the else branch gives 1500/1440 = 1 day and 60/60 = 1 hour, so "1d 1h
        // ago".
        pageAgeMinutes < 1440 -> "${pageAgeMinutes / 60}h ${pageAgeMinutes % 60}m ago"
        else -> "${pageAgeMinutes / 1440}d ${pageAgeMinutes % 1440 / 60}h ago"
    }

    // ── HTTP fetch + parse ──

    // Fetch page age
    fun fetchPageAge() {
        // Only one fetch runs at a time from the UI, because the button is disabled while
        // isFetching is true.
        scope.launch {
            isFetching = true
            fetchError = null
            dateMismatch = false

            // The region is captured before suspending so it can be compared with the live state
            // after each fetch returns.
            val fetchRegion = region
            val urls = ARINC_URLS[fetchRegion]!!
            var lastError: String? = null

            for (url in urls) {
                try {
                    // A null result means the page loaded but had no usable stamp. The loop then
                    // moves to the next URL, as it does after an exception.
                    val result = withContext(Dispatchers.IO) { fetchPageResult(url, fetchRegion) }
                    // A region switch during the fetch drops this region's answer.
                    if (region != fetchRegion) break
                    if (result != null) {
                        pageDate = result.time
                        // Resetting now makes the age count from this moment, not from the last
                        // minute tick, which can be up to 60 seconds old.
                        now = System.currentTimeMillis()
                        // The open-page button then targets the URL that actually answered.
                        resolvedUrl = url
                        val today = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                        val yesterday = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                        yesterday.add(Calendar.DAY_OF_MONTH, -1)
                        val isToday = result.year == today.get(Calendar.YEAR)
                            && result.mon == today.get(Calendar.MONTH)
                            && result.day == today.get(Calendar.DAY_OF_MONTH)
                        val isYesterday = result.year == yesterday.get(Calendar.YEAR)
                            && result.mon == yesterday.get(Calendar.MONTH)
                            && result.day == yesterday.get(Calendar.DAY_OF_MONTH)
                        // A stamp dated either today or yesterday in UTC is accepted; any other
                        // date raises the mismatch banner, though the date is still shown.
                        if (!isToday && !isYesterday) dateMismatch = true
                        isFetching = false
                        return@launch
                    }
                    lastError = "Could not find \"Valid from\" timestamp on ARINC page."
                } catch (e: Exception) {
                    // The message is cut to 60 characters to keep the banner short.
                    lastError = "Unable to reach ARINC: ${e.message?.take(60) ?: "unknown error"}"
                }
            }

            // After a region switch the break path lands here; only isFetching is reset and the
            // new region's cleared state is left alone.
            if (region == fetchRegion) {
                fetchError = lastError
                resolvedUrl = urls.first()
            }
            isFetching = false
        }
    }

    // Returns "dd MMM yyyy, HHmm" in UTC with a Z suffix. Locale.US keeps the month abbreviations
    // in English.
    fun formatDate(date: Date): String {
        val fmt = SimpleDateFormat("dd MMM yyyy, HHmm", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return "${fmt.format(date)}Z"
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Selecting a region clears the date, error and mismatch. This also invalidates any fetch
        // still running for the old region, because that fetch compares the region when it
        // returns.
        SegmentedSelector(
            options = listOf("Atlantic", "Pacific"),
            selectedIndex = if (region == "atlantic") 0 else 1,
            onSelect = { index ->
                region = if (index == 0) "atlantic" else "pacific"
                pageDate = null
                fetchError = null
                dateMismatch = false
                resolvedUrl = ARINC_URLS[region]!!.first()
            },
        )
        // Check button and page age
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tap starts a fresh pass over the region's URLs from the first one.
            Button(
                onClick = { fetchPageAge() },
                enabled = !isFetching,
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent.copy(alpha = 0.1f),
                    contentColor = colors.accent,
                ),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(
                    if (isFetching) "Checking…" else "↻ Check Page Age",
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Age text appears only once a page date exists. At 240 minutes or more it takes the
            // warning color and prefix.
            ageText?.let { text ->
                Text(
                    if (isOld) "⚠ $text" else text,
                    color = if (isOld) colors.warning else colors.textMuted,
                    fontSize = 12.sp, fontWeight = FontWeight.Medium,
                )
            }
        }

        // Warning banners
        if (isOld) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.warningBg)
                    .border(1.dp, colors.warningBorder, RoundedCornerShape(8.dp))
                    .padding(12.dp),
            ) {
                Text("⚠ ARINC page is over 4 hours old. Frequencies may have changed.", color = colors.warning, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }

        // Error banner
        if (fetchError != null) {
            // Shows the error from the last URL tried when no URL gave a timestamp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.dangerBg)
                    .border(1.dp, colors.dangerBorder, RoundedCornerShape(8.dp))
                    .padding(12.dp),
            ) {
                // A delegated state property cannot be smart-cast, so !! is needed even though the
                // value was just checked for null.
                Text(fetchError!!, color = colors.danger, fontSize = 13.sp)
            }
        }

        if (dateMismatch) {
            // Set only after a successful parse, and reset at the start of each fetch and on each
            // region switch.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.dangerBg)
                    .border(1.dp, colors.dangerBorder, RoundedCornerShape(8.dp))
                    .padding(12.dp),
            ) {
                Text("⛔ ARINC page date does not match today's date — verify data is current.", color = colors.danger, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }

        // Frequency validity + date
        pageDate?.let { date ->
            val formatted = formatDate(date)
            // The heading depends only on the region, not on which stamp format was parsed.
            val label = if (region == "atlantic") "FREQUENCIES VALID UNTIL" else "FREQUENCIES VALID FROM"
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.resultBg)
                    .border(1.dp, colors.resultBorder, RoundedCornerShape(8.dp))
                    .padding(14.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(label, color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                    Text(formatted, color = colors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }
        }

        // ARINC button
        OutlinedButton(
            onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl)))
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.accent,
            ),
        ) {
            // Capitalises the stored key, so "atlantic" is shown as "Atlantic".
            val regionLabel = region.replaceFirstChar { it.uppercase() }
            Text("Open ARINC $regionLabel Page ↗", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        // Disclaimer
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colors.surfaceAlt)
                .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                .padding(12.dp),
        ) {
            Text(
                "Frequency information sourced from ARINC (Collins Aerospace). Frequencies change based on propagation conditions. Verify against the official source before use. This application is not affiliated with ARINC or Collins Aerospace.",
                color = colors.textMuted, fontSize = 11.sp, lineHeight = 16.sp,
            )
        }
    }
}
