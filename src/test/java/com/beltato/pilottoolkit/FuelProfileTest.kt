/*
 * Tests fuel-profile import, export and clearing under Robolectric, both through the Compose UI
 * and by calling the data functions directly. UI tests launch MainActivity with start, go to the
 * G700 bucket screen with g700, and choose items from the "Menu" button with menu. pick answers
 * the file picker that a menu item starts by handing back a temporary file. Results are checked
 * both on screen and in storage through getFuelProfile. The last two tests call parseBucketCSV and
 * parseFuelProfileJSON with crafted inputs and match their exact error strings.
 */
package com.beltato.pilottoolkit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.core.content.FileProvider
import com.beltato.pilottoolkit.data.FuelBucket
import com.beltato.pilottoolkit.data.getFuelProfile
import com.beltato.pilottoolkit.data.parseBucketCSV
import com.beltato.pilottoolkit.data.parseFuelProfileJSON
import com.beltato.pilottoolkit.data.saveFuelProfile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Uses an empty compose rule because some tests launch MainActivity with their own VIEW or SEND
 * intent, so each test starts its own scenario.
 */
@RunWith(AndroidJUnit4::class)
class FuelProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Expected buckets in ascending stage order. Parsed input is written out of order, and the
     * tests expect this sorted list back; take(2) is the form of the two-row inputs.
     */
    private val b = listOf(FuelBucket(1.0, 5200.0), FuelBucket(2.0, 4300.0), FuelBucket(3.0, 4000.0))

    private fun file(text: String) = File.createTempFile("fuel", ".txt", ctx.cacheDir).apply { writeText(text) }
    /**
     * Builds a profile JSON whose buckets are deliberately unsorted. profileJsonRules edits this
     * exact text, so changing the format value or the bucket literal changes what those tests
     * remove.
     */
    private fun profile(name: String, ac: String) =
        """{"format":"pilot-toolkit-fuel-profile","name":"$name","aircraft":"$ac","buckets":[[2,4300],[1,5200]]}"""
    /**
     * Each launched scenario is kept here so close() can end it after the test.
     */
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun close() = opened.forEach { it.close() }

    private fun start(i: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // FileProvider caches the previous test's cache dir; Robolectric gives each test a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Adds the scenario to opened before returning, so @After closes it even when an assertion
        // fails.
        return ActivityScenario.launch<MainActivity>(i).also { opened += it }
    }
    private fun menu(item: String) {
        // The menu button is found by its content description, so renaming that label breaks every
        // menu-driven test.
        rule.onNodeWithContentDescription("Menu").performClick()
        // Scrolls first because lower items may be off screen, and a click on a node that is not
        // displayed can fail.
        rule.onNodeWithText(item).performScrollTo().performClick()
    }
    /**
     * The "… for G700" menu items exist only after this aircraft is selected on the Buckets
     * screen.
     */
    private fun g700() { menu("Buckets"); rule.onNodeWithText("G700").performClick() }
    private fun pick(s: ActivityScenario<MainActivity>, item: String, text: String) {
        menu(item)
        s.onActivity {
            val sa = shadowOf(it)
            // The menu item starts an activity for result. Its captured intent is answered with
            // RESULT_OK and a file Uri, which plays the part of a user picking that file.
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(file(text))))
        }
        // Waits for the import and the recomposition it triggers before any text is checked.
        rule.waitForIdle()
    }
    private fun shown(text: String) = rule.onNodeWithText(text, substring = true).assertIsDisplayed()

    /** Job 7: a bad CSV shows its error and saves nothing; a good one becomes the G700 profile. */
    @Test
    fun csvImportViaMenu() {
        val s = start(); g700()
        // The header line is not counted, so the bad "1,x" line is reported as Row 1. The failed
        // import leaves the built-in data in use.
        pick(s, "Import CSV for G700", "stage,burn\n1,x")
        shown("Row 1: non-numeric value.")
        rule.onNodeWithText("Using built-in data.", substring = true).assertExists()
        // A headerless two-row CSV is accepted and saved under the default name "Custom", sorted
        // to match b.take(2).
        pick(s, "Import CSV for G700", "2,4300\n1,5200")
        shown("Fuel profile saved for G700.")
        rule.onNodeWithText("Using \"Custom\" profile.", substring = true).assertExists()
        assertEquals(b.take(2), getFuelProfile(ctx, "g700")!!.buckets)
    }

    /** Job 8: a profile JSON picked from the menu is saved for the chosen aircraft under its name. */
    @Test
    fun jsonImportViaMenu() {
        val s = start(); g700()
        // The file names aircraft g650, yet an import from the G700 menu saves it for G700, so the
        // menu's aircraft wins over the file's field.
        pick(s, "Import Fuel Profile for G700", profile("Std Cruise", "g650"))
        shown("Fuel profile \"Std Cruise\" saved for G700.")
        rule.onNodeWithText("Using \"Std Cruise\" profile.", substring = true).assertExists()
    }

    /** Job 8: a profile JSON opened into the app is saved for the aircraft the file names. */
    @Test
    fun openedProfileSavedForNamedAircraft() {
        // With no menu choice, an opened profile goes to the aircraft in its own "aircraft" field;
        // the notice shows before any navigation.
        start(Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setData(Uri.fromFile(file(profile("Long Range", "g700")))))
        shown("Fuel profile \"Long Range\" saved for G700.")
        g700()
        rule.onNodeWithText("Using \"Long Range\" profile.", substring = true).assertExists()
    }

    /** A shared file that is neither .ptz nor a profile gives an error notice and saves nothing. */
    @Test
    fun sharedOtherFileShowsError() {
        // A SEND intent with EXTRA_STREAM is handled like an opened file, and content that is
        // neither format gives an error.
        start(Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("hello"))))
        shown("Could not import the file:")
        assertNull(getFuelProfile(ctx, "g700"))
    }

    /** Job 9: export shares a JSON file that reads back as the same profile; clear returns to built-in. */
    @Test
    fun exportSharesJsonAndClearRemoves() {
        // Saved before launch so the menu already offers Export and Clear items labelled with the
        // profile name.
        saveFuelProfile(ctx, "g700", "Std Cruise", b)
        val s = start(); g700()
        menu("Export \"Std Cruise\" Profile")
        var chooser: Intent? = null
        // The activity's next started intent is the share chooser. The real send intent sits
        // inside it as EXTRA_INTENT.
        s.onActivity { chooser = shadowOf(it).nextStartedActivity }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/json", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reads the shared file from cacheDir/exports by the Uri's last path segment, which relies
        // on that segment being the file name.
        val text = File(ctx.cacheDir, "exports/" + uri.lastPathSegment).readText()
        // A round trip: the export parses back to the same name, aircraft id and bucket list.
        assertEquals(Triple("Std Cruise", "g700", b), parseFuelProfileJSON(text))
        menu("Clear \"Std Cruise\" Profile")
        rule.onNodeWithText("Using built-in data.", substring = true).assertExists()
        assertNull(getFuelProfile(ctx, "g700"))
    }

    /** Re-importing a shorter profile while the slider is past its end must not crash. */
    @Test
    fun shorterReimportKeepsSliderInRange() {
        saveFuelProfile(ctx, "g700", "Std Cruise", b)
        val s = start(); g700()
        // The slider is found as the only node with ProgressBarRangeInfo. With b loaded, setting
        // it to 2 is expected to show "3.0 hr".
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        rule.onNodeWithText("3.0 hr").assertExists()
        // The new profile has two buckets, so the slider value 2 no longer fits. The test expects
        // the screen to show "5.0 hr" instead of crashing.
        pick(s, "Import CSV for G700", "5,3650\n6,3600")
        rule.onNodeWithText("5.0 hr").assertExists()
    }

    @Test
    fun csvRules() {
        // The header, a blank line and a third column are all tolerated, and rows come back sorted
        // by stage, giving b.
        assertEquals(Pair(b, null), parseBucketCSV("stage, burn\n3,4000\n1,5200\n\n2,4300,x\n"))
        assertEquals(listOf(FuelBucket(100.0, 2.5)), parseBucketCSV("100,2.5").first)
        assertEquals("File is empty.", parseBucketCSV(" \n ").second)
        assertEquals("No data rows found.", parseBucketCSV("stage,burn").second)
        // Fewer than two columns is an error, although extra columns pass in the first case.
        assertEquals("Row 2: expected 2 columns, found 1.", parseBucketCSV("1,2\n3").second)
        assertEquals("Row 1: non-numeric value.", parseBucketCSV("1,two").second)
        assertEquals("Row 1: negative values not allowed.", parseBucketCSV("1,-2").second)
    }

    @Test
    fun profileJsonRules() {
        // Removing "-profile" changes the format marker, so parsing throws and its message is the
        // user-facing error.
        val bad = runCatching { parseFuelProfileJSON(profile("X", "g700").replace("-profile", "")) }
        assertEquals("Not a valid fuel profile file.", bad.exceptionOrNull()?.message)
        // A valid marker with an empty bucket array throws its own message.
        val empty = runCatching { parseFuelProfileJSON(profile("X", "g700").replace("[[2,4300],[1,5200]]", "[]")) }
        assertEquals("No bucket data found.", empty.exceptionOrNull()?.message)
        // Stores a bare bucket array under prefs "fuel_profiles", key "profile_g700", with no name
        // or format wrapper. getFuelProfile still reads it, sorts the buckets and names it
        // "Custom".
        ctx.getSharedPreferences("fuel_profiles", 0).edit().putString("profile_g700", "[[1,5200],[2,4300]]").commit()
        assertEquals(b.take(2), getFuelProfile(ctx, "g700")!!.buckets)
        assertEquals("Custom", getFuelProfile(ctx, "g700")!!.name)
    }
}
