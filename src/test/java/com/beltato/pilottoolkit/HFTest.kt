/*
 * Tests the HF frequency screen's "Check Page Age" against a local page stub and the
 * parseValidFrom parser. The UI test changes the stub's fields between checks to step through each
 * result the screen shows. It also switches region while a delayed check runs, and finally opens
 * the region page in a browser. check clicks and then polls up to 15 s, because the result arrives
 * asynchronously. absent asserts that no node with the text exists.
 */
package com.beltato.pilottoolkit

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltato.pilottoolkit.ui.modules.ParseResult
import com.beltato.pilottoolkit.ui.modules.parseValidFrom
import java.time.Instant
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HFTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun check(text: String) {
        rule.onNodeWithText("↻ Check Page Age").performClick()
        // Polls instead of asserting once, because the text appears only after the check's request
        // to the stub completes.
        rule.waitUntil(timeoutMillis = 15000) {
            rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun absent(text: String) =
        assertEquals(0, rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size)

    /** Checks the page age against the stub through each state and a mid-check region switch, then opens the page. */
    @Test
    fun checkPageAgeStatesAndOpenPage() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("HF Freq").performClick()
        // The try/finally stops the stub even when an assertion fails partway through.
        val stub = arinc.ArincStub.start(0, true)
        try {
            while (System.currentTimeMillis() % 60_000 > 45_000) Thread.sleep(500) // stay inside one minute
            check("Just now")
            rule.onNodeWithText("FREQUENCIES VALID UNTIL").assertIsDisplayed()
            absent("over 4 hours old")
            absent("does not match today")
            // Minus 300 minutes is 5 hours back, past the 4-hour age limit, and the test expects
            // no date warning with it.
            stub.offsetMinutes = -300
            check("ARINC page is over 4 hours old")
            absent("does not match today")
            // Three days back, 3 × 1440 minutes, is expected to give the date-mismatch warning.
            stub.offsetMinutes = -3 * 1440
            check("ARINC page date does not match today's date")
            stub.stamped = false
            check("Could not find \"Valid from\" timestamp")
            absent("does not match today")
            // A region switch while a check runs drops the other region's answer.
            stub.stamped = true
            // The one-second delay keeps the check running while Pacific is clicked.
            stub.delayMillis = 1000
            rule.onNodeWithText("↻ Check Page Age").performClick()
            rule.onNodeWithText("Pacific").performClick()
            // The button label returning marks the end of the check. Nothing "FREQUENCIES VALID"
            // may then be shown, because the Atlantic answer must be dropped.
            rule.waitUntil(timeoutMillis = 15000) {
                rule.onAllNodesWithText("↻ Check Page Age").fetchSemanticsNodes().isNotEmpty()
            }
            absent("FREQUENCIES VALID")
            rule.onNodeWithText("Atlantic").performClick()
            stub.delayMillis = 0
            stub.stop()
            // With the stub stopped, the request fails and the screen reports the page
            // unreachable.
            check("Unable to reach ARINC")
        } finally {
            stub.stop()
        }
        rule.onNodeWithText("Pacific").performClick()
        // Switching to Pacific clears the Atlantic error and shows no result.
        absent("Unable to reach ARINC")
        absent("FREQUENCIES VALID")
        rule.onNodeWithText("Open ARINC Pacific Page ↗").performScrollTo().performClick()
        // The link click is captured on the application shadow as a VIEW intent, not opened.
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.radio.arinc.net/pacific/", intent.dataString)
    }

    /** parseValidFrom takes a range's end time, reads the simple form, and rejects unknown or mis-cased months. */
    @Test
    fun parseValidFromForms() {
        fun at(s: String) = Date.from(Instant.parse(s))
        // For a range "0600Z - 1800Z", the end time 18:00Z is used. The month comes back
        // zero-based: Mar gives 2, Dec gives 11.
        assertEquals(
            ParseResult(at("2026-03-05T18:00:00Z"), 2026, 2, 5),
            parseValidFrom("<p>Valid from Mar. 5, 2026, 0600Z - 1800Z</p>", "atlantic"),
        )
        // The single-time form is found inside surrounding text.
        assertEquals(
            ParseResult(at("2026-12-16T12:30:00Z"), 2026, 11, 16),
            parseValidFrom("x Valid from Dec. 16, 2026, 1230Z y", "pacific"),
        )
        // Month abbreviations must match case exactly, so "MAR" yields null, like an unknown
        // "Foo".
        assertNull(parseValidFrom("Valid from MAR. 5, 2026, 0600Z - 1800Z", "atlantic"))
        assertNull(parseValidFrom("Valid from Foo. 5, 2026, 0600Z", "atlantic"))
    }
}
