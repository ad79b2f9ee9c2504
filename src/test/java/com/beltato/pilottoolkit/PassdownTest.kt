/*
 * Tests the Passdown module end to end under Robolectric. It covers entry and validation, archive
 * filters, the detail actions (copy, dial, send, edit, delete), export and .ptz import, saved
 * lookups, retention purging, and phone and date formatting. open stores records with
 * savePassdownRecord and then launches MainActivity, which shows the archive first. Shares and
 * dials are captured as started intents, and sent() reads back the .ptz attachment. Text fields
 * are reached by their position, so the indices depend on each screen's layout.
 */
package com.beltato.pilottoolkit

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltato.pilottoolkit.ui.modules.Passdown
import com.beltato.pilottoolkit.ui.modules.addLookup
import com.beltato.pilottoolkit.ui.modules.deleteLookup
import com.beltato.pilottoolkit.ui.modules.formatDatePilot
import com.beltato.pilottoolkit.ui.modules.formatPhone
import com.beltato.pilottoolkit.ui.modules.getAllPassdowns
import com.beltato.pilottoolkit.ui.modules.getLookups
import com.beltato.pilottoolkit.ui.modules.getRetentionMonths
import com.beltato.pilottoolkit.ui.modules.parsePtzStream
import com.beltato.pilottoolkit.ui.modules.passdownToPlainText
import com.beltato.pilottoolkit.ui.modules.phoneToTel
import com.beltato.pilottoolkit.ui.modules.purgeOldPassdowns
import com.beltato.pilottoolkit.ui.modules.savePassdownRecord
import com.beltato.pilottoolkit.ui.modules.todayDate
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Pins a 360×740 dp screen so the layout, scrolling and field indices are the same on every run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h740dp")
class PassdownTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun close() = opened.forEach { it.close() }

    private fun rec(id: String, reg: String, date: String = "2026-05-01", day: Int = 1, sent: String = "", phone: String = "") =
        Passdown(id, date, reg, "K$reg", fboPhone = phone, narrative = "note $id", createdAt = "2099-01-0${day}T00:00:00", lastSentAt = sent)

    /** Stores [ps] and opens the app (on the Passdown archive). */
    private fun open(vararg ps: Passdown, intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // Saved before launch so the archive lists them and the purge on open sees them.
        ps.forEach { savePassdownRecord(ctx, it) }
        // FileProvider caches the previous test's cache dir; Robolectric gives each test a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return ActivityScenario.launch<MainActivity>(intent).also { opened += it; rule.waitForIdle() }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The i-th editable text node in tree order. On Entry, 0 is registration, 1 date, 2 airport, 4
     * FBO phone and 5 PIC; on the archive, 0 is text search, 1 date and 2 registration.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun shown(text: String) = rule.onNodeWithText(text, substring = true).performScrollTo().assertIsDisplayed()
    /**
     * Archive rows are the texts containing "· K"; the part before " ·" is the registration, so
     * "N1 · KN1" gives "N1".
     */
    private fun rows() = rule.onAllNodesWithText("· K", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][0].text.substringBefore(" ·") }

    /** The chooser's inner intent; its .ptz attachment read back. */
    private fun sent(): Pair<Intent, List<Passdown>> {
        // nextStartedActivity consumes the intent, so each sent() call reads the next share.
        val chooser = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is looked up in cacheDir by the Uri's last segment and parsed back as a
        // list of passdowns.
        return send to parsePtzStream(File(ctx.cacheDir, uri.lastPathSegment!!).inputStream())
    }

    /**
     * Always writes cacheDir/in.ptz, a gzip of a JSON array with only id, date and registration
     * for each record. A second call overwrites the file.
     */
    private fun ptz(vararg ps: Passdown) = File(ctx.cacheDir, "in.ptz").also { f ->
        val arr = JSONArray()
        ps.forEach { arr.put(JSONObject().put("id", it.id).put("date", it.date).put("registration", it.registration)) }
        GZIPOutputStream(f.outputStream()).use { it.write(arr.toString().toByteArray()) }
    }

    @Test
    fun entrySavesRemembersLookupsAndFormatsPhone() {
        open()
        click("Entry")
        field(0).performTextInput("n1ab")
        field(1).performTextInput("2026-05-01")
        field(2).performTextInput("kteb")
        field(4).performTextInput("2125550100")
        field(5).performTextInput("pat")
        // The phone is formatted as it is typed, before saving.
        field(4).assert(hasText("(212) 555-0100"))
        click("Save Passdown")
        shown("Passdown saved.")
        val p = getAllPassdowns(ctx).single()
        // Registration, airport and PIC are stored uppercased, and the phone is stored in its
        // formatted form.
        assertEquals(listOf("N1AB", "KTEB", "(212) 555-0100", "PAT"), listOf(p.registration, p.airport, p.fboPhone, p.pic))
        assertEquals(listOf("KTEB"), getLookups(ctx, "airport"))
        // Typing a prefix of a saved airport offers it as a suggestion, and clicking it fills the
        // field.
        field(2).performTextInput("kt")
        click("KTEB")
        field(2).assert(hasText("KTEB"))
    }

    /** Registration and date are each required; nothing is stored without them. */
    @Test
    fun saveNeedsRegistrationAndDate() {
        open()
        click("Entry")
        field(0).performTextInput("N1")
        click("Save Passdown")
        shown("Registration and date are required.")
        field(0).performTextClearance()
        // A registration of only spaces counts as missing.
        field(0).performTextInput("  ")
        field(1).performTextInput("2026-05-01")
        click("Save Passdown")
        shown("Registration and date are required.")
        assertEquals(0, getAllPassdowns(ctx).size)
    }

    @Test
    fun archiveNewestFirstFiltersAndOpensDetail() {
        open(rec("a", "N1", "2026-01-01", 1, sent = "2099"), rec("b", "N2", "2026-02-01", 2), rec("c", "N1", "2026-03-01", 3))
        // Rows c, b, a come out newest first.
        assertEquals(listOf("N1", "N2", "N1"), rows())
        // The text filter matches the narrative; the date filter matches a prefix; the
        // registration filter ignores case, since "n2" finds N2.
        field(0).performTextInput("note b")
        assertEquals(listOf("N2"), rows())
        field(0).performTextClearance()
        field(1).performTextInput("2026-01")
        assertEquals(listOf("N1"), rows())
        field(1).performTextClearance()
        field(2).performTextInput("n2")
        assertEquals(listOf("N2"), rows())
        field(2).performTextClearance()
        click("Sent")
        // Only a has lastSentAt set, so the Sent filter shows it with its date and a Sent tag.
        shown("1 Jan 2026 · Sent")
        assertEquals(1, rows().size)
        click("Unsent")
        assertEquals(listOf("N1", "N2"), rows())
        // Only unsent rows remain, so "N1 · KN1" is c, dated 2026-03-01.
        click("N1 · KN1")
        shown("PASSDOWN — 1 MAR 2026")
    }

    /** Detail: Copy, dial the FBO, and a today-dated Send goes out at once with the record attached. */
    @Test
    fun detailCopiesDialsAndSendsToday() {
        // Dated today so Send skips the stale-date warning.
        val p = rec("t", "N7", todayDate(), phone = "(212) 555-0100")
        open(p)
        click("N7 · KN7")
        click("Copy")
        shown("✓ Copied")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(passdownToPlainText(p), clip.toString())
        click("☎ (212) 555-0100")
        val dial = shadowOf(ctx as Application).nextStartedActivity
        // A ten-digit number is dialled with a +1 prefix.
        assertEquals(Intent.ACTION_DIAL to "tel:+12125550100", dial.action to dial.data.toString())
        click("Send")
        val (send, attached) = sent()
        assertEquals(listOf("t"), attached.map { it.id })
        assertEquals("message/rfc822", send.type)
        // Sending stamps lastSentAt on the stored record.
        assertTrue(getAllPassdowns(ctx).single().lastSentAt.isNotEmpty())
    }

    /** A date other than today warns first: Cancel sends nothing, Send Anyway keeps the date, Update sets today. */
    @Test
    fun staleDateWarnsBeforeSending() {
        open(rec("s", "N8", "2026-01-01"))
        click("N8 · KN8")
        click("Send")
        shown("not today")
        click("Cancel")
        rule.onAllNodesWithText("Send Anyway").assertCountEquals(0)
        // After Cancel, nothing was started at all.
        assertNull(shadowOf(ctx as Application).nextStartedActivity)
        click("Send")
        click("Send Anyway")
        assertEquals("2026-01-01", sent().second.single().date)
        click("Send")
        click("Update to Today & Send")
        assertEquals(todayDate(), sent().second.single().date)
        // Update changes the stored record's date too, not just the attachment.
        assertEquals(todayDate(), getAllPassdowns(ctx).single().date)
    }

    /** Edit updates the same record in place (shown in the detail afterwards); Delete needs Confirm Delete. */
    @Test
    fun detailEditsUpdatesAndDeletes() {
        val p = rec("e", "N9")
        open(p)
        click("N9 · KN9")
        click("Edit")
        // Field 11 is the narrative in the edit form. The typed text lands before the existing
        // "note e", which gives "fixed note e".
        field(11).performTextInput("fixed ")
        click("Update Passdown")
        shown("Passdown updated.")
        val u = getAllPassdowns(ctx).single()
        // Editing keeps the id and createdAt, so the record is updated rather than duplicated.
        assertEquals(listOf("e", p.createdAt, "fixed note e"), listOf(u.id, u.createdAt, u.narrative))
        click("Archive")
        shown("fixed note e")
        click("Delete")
        // The first Delete only asks; the record is still stored until Confirm Delete.
        assertEquals(1, getAllPassdowns(ctx).size)
        click("Confirm Delete")
        shown("No passdowns found.")
        assertEquals(0, getAllPassdowns(ctx).size)
    }

    @Test
    fun exportSharesFilteredArchive() {
        open(rec("a", "N1", sent = "2099"), rec("b", "N2", day = 2), rec("c", "N3", day = 3))
        shown("Export (3)")
        click("Unsent")
        // The export count and contents follow the active filter: 3 in all, 2 unsent, and only b
        // and c are attached.
        click("Export (2)")
        assertEquals(setOf("b", "c"), sent().second.map { it.id }.toSet())
    }

    @Test
    fun importPreviewsSelectsAndImportsPickedFile() {
        val file = ptz(rec("old", "N1"), rec("n1", "N2"), rec("n2", "N3"))
        val sc = open(rec("old", "N1"))
        click("Import")
        click("Choose .ptz File")
        sc.onActivity { a ->
            val sa = shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForIdle()
        // Ids already stored are marked, and only the new ones are preselected, giving Import (2).
        rule.onAllNodesWithText("New").assertCountEquals(2)
        rule.onAllNodesWithText("Already stored").assertCountEquals(1)
        shown("Import (2)")
        click("Select All")
        shown("Import (3)")
        click("Select None")
        // After Select None, the third toggle is picked. In file order that is n2, so exactly n2
        // is imported.
        rule.onAllNodes(isToggleable())[2].performClick()
        click("Import (1)")
        shown("Imported 1 passdown.")
        assertEquals(setOf("old", "n2"), getAllPassdowns(ctx).map { it.id }.toSet())
    }

    /** A .ptz opened into the app imports the new records and skips those already stored, once. */
    @Test
    fun openedPtzImportsNewAndSkipsStored() {
        val file = ptz(rec("old", "N1"), rec("new", "N2"))
        // A VIEW intent for a .ptz imports at launch without a preview, skipping the id already
        // stored.
        val s = open(rec("old", "N1"), intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file)))
        shown("Imported 1 passdowns, skipped 1 of 2.")
        assertEquals(setOf("old", "new"), getAllPassdowns(ctx).map { it.id }.toSet())
        // Only the imported record adds its registration to the lookups; the record stored through
        // savePassdownRecord adds none.
        assertEquals(listOf("N2"), getLookups(ctx, "registration"))
        // Recreating the activity (a rotation) does not import the file again.
        s.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("Imported", substring = true).assertDoesNotExist()
    }

    @Test
    fun manageDeletesOneAndClearsAllLookups() {
        // Lookups are added directly, so the Manage screen lists them on open.
        listOf("N1", "N2").forEach { addLookup(ctx, "registration", it) }
        addLookup(ctx, "airport", "KTEB")
        open()
        click("Manage Saved Entries")
        shown("KTEB")
        // The first ✕ removes N1, and the other lookups stay.
        rule.onAllNodesWithText("✕")[0].performScrollTo().performClick()
        assertEquals(listOf("N2"), getLookups(ctx, "registration"))
        rule.onAllNodesWithText("N1").assertCountEquals(0)
        click("Clear All Saved Entries")
        // Clear All first asks, leaving lookups in place until Confirm Clear All.
        assertEquals(1, getLookups(ctx, "airport").size)
        click("Confirm Clear All")
        rule.onAllNodesWithText("KTEB").assertCountEquals(0)
        assertEquals(emptyList<String>(), getLookups(ctx, "airport"))
    }

    /** Opening purges records past retention; the months set under Manage apply on the next open. */
    @Test
    fun retentionPurgesOnOpenAndMonthsCanBeSet() {
        // A createdAt of 2001 falls outside the default 12-month window, so opening purges it.
        val old = rec("old", "N1").copy(createdAt = "2001-01-01T00:00:00")
        val sc = open(old, rec("new", "N2"))
        assertEquals(listOf("new"), getAllPassdowns(ctx).map { it.id })
        click("Manage Saved Entries")
        shown("Keep Passdowns (months)")
        field(0).assert(hasText("12"))
        field(0).performTextClearance()
        field(0).performTextInput("600")
        // The typed value is stored at once, without a separate save.
        assertEquals(600, getRetentionMonths(ctx))
        sc.close()
        open(old)
        // 600 months is 50 years, which is expected to cover the 2001 record, so the reopened app
        // keeps both records.
        assertEquals(2, getAllPassdowns(ctx).size)
    }

    @Test
    fun purgeRemovesOnlyOlderThanCutoff() {
        // m months back plus one day, so the time lies just inside an m-month window.
        fun ago(m: Int) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .format(Calendar.getInstance().apply { add(Calendar.MONTH, -m); add(Calendar.DAY_OF_MONTH, 1) }.time)
        savePassdownRecord(ctx, Passdown("keep", createdAt = ago(3)))
        savePassdownRecord(ctx, Passdown("gone", createdAt = ago(4)))
        savePassdownRecord(ctx, Passdown("blank", createdAt = ""))
        // A window of zero or fewer months purges nothing and returns 0.
        assertEquals(0, purgeOldPassdowns(ctx, 0))
        assertEquals(0, purgeOldPassdowns(ctx, -1))
        assertEquals(3, getAllPassdowns(ctx).size)
        // With 3 months, only the 4-month-old record goes. The blank createdAt is kept, and the
        // return is the count removed.
        assertEquals(1, purgeOldPassdowns(ctx, 3))
        assertEquals(setOf("keep", "blank"), getAllPassdowns(ctx).map { it.id }.toSet())
    }

    @Test
    fun lookupsTrimDedupeSortAndDelete() {
        // Values are trimmed and blanks dropped. Duplicates go only on an exact match, so "KTEB"
        // and "kteb" both stay. Plain string order puts uppercase first.
        listOf(" kteb ", "KTEB", "kteb", "  ", "EGGW").forEach { addLookup(ctx, "airport", it) }
        assertEquals(listOf("EGGW", "KTEB", "kteb"), getLookups(ctx, "airport"))
        // Deleting matches case, removing "kteb" but not "KTEB".
        deleteLookup(ctx, "airport", "kteb")
        assertEquals(listOf("EGGW", "KTEB"), getLookups(ctx, "airport"))
        // A category with nothing added returns an empty list.
        assertEquals(emptyList<String>(), getLookups(ctx, "fbo"))
    }

    @Test
    fun phoneAndDateFormats() {
        // Ten digits with dots become (212) 555-0100, while a number starting with + keeps its
        // typed form.
        assertEquals("(212) 555-0100", formatPhone("212.555.0100"))
        assertEquals("+44 20 7946 0958", formatPhone("+44 20 7946 0958"))
        assertEquals("+12125550100", phoneToTel("(212) 555-0100"))
        assertEquals("+442079460958", phoneToTel(" +44 20 7946 0958"))
        // A number that does not have ten digits and has no + gets no +1 and is only stripped to
        // digits.
        assertEquals("02079460958", phoneToTel("020 7946 0958"))
        assertEquals("1 May 2026", formatDatePilot("2026-05-01"))
        // An out-of-range month shows as "?", and text that cannot be parsed comes back unchanged.
        assertEquals("1 ? 2026", formatDatePilot("2026-13-01"))
        assertEquals("bad", formatDatePilot("bad"))
    }
}
