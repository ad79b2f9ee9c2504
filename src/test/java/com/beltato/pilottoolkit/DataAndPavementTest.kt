/*
 * Combines plain checks on DataLoader, checkWeightLimits and the formula lookups with UI tests
 * that drive MainActivity's app through the header menu. assetsOf builds a context whose assets
 * come from a temporary zip, and DataLoader.init replaces the global registry and loadErrors with
 * what it parses there. The menu, tap, has and gone helpers wrap Compose test lookups by text, and
 * tap scrolls the node into view before clicking it.
 */
package com.beltato.pilottoolkit

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltato.pilottoolkit.data.*
import com.beltato.pilottoolkit.ui.PilotToolkitApp
import com.beltato.pilottoolkit.ui.modules.PavementModule
import com.beltato.pilottoolkit.ui.theme.PilotToolkitTheme
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataAndPavementTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun menu(m: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(m).performClick()
    }

    private fun tap(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    private fun has(t: String, sub: Boolean = false) = rule.onNodeWithText(t, substring = sub).assertExists()

    private fun gone(t: String) = rule.onNodeWithText(t).assertDoesNotExist()

    /** A context whose assets are aircraft/<name>.json files built from [files]. */
    private fun assetsOf(vararg files: Pair<String, String>): Context {
        // Entries sit under assets/aircraft/ because that is the path an added asset package
        // exposes as aircraft/<name>.json.
        val zip = File.createTempFile("assets", ".zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            files.forEach { (n, j) -> z.putNextEntry(ZipEntry("assets/aircraft/$n.json")); z.write(j.toByteArray()) }
        }
        // AssetManager has no public constructor, so reflection creates one and calls addAssetPath
        // on the zip by name.
        val am = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(am, zip.path)
        // Only getAssets is overridden; every other call goes to the running activity.
        return object : ContextWrapper(rule.activity) { override fun getAssets() = am }
    }

    /** Job 2: the real assets load; a broken aircraft file is left out and named in the app. */
    @Test
    fun dataLoadsAndBrokenAircraftIsNamed() {
        // Before any init in this test, the registry holds the real asset files, in the order
        // g650, g700.
        assertEquals(listOf("g650", "g700"), DataLoader.aircraftRegistry.map { it.id })
        assertTrue(DataLoader.loadErrors.isEmpty())
        // The same 8900 m maps to 29200 ft in the plain table but to 29100 ft in the China FLAS
        // table.
        assertTrue(FlightLevelEntry(8900, 29200) in DataLoader.metersToFeetTable)
        assertTrue(FlightLevelEntry(8900, 29100) in DataLoader.chinaFLAS)
        assertTrue(29100 in DataLoader.chinaRVSMEastbound && 30100 in DataLoader.chinaRVSMWestbound)
        assertEquals(setOf("A", "B", "C", "D"), DataLoader.pavementSubgrades.keys)
        // "bad" holds truncated JSON, so parsing it fails, while "good" carries only the two
        // fields that every file must have.
        DataLoader.init(assetsOf("good" to """{"label":"G","available":true}""", "bad" to "{"))
        assertEquals(listOf("G"), DataLoader.aircraftRegistry.map { it.label })
        assertEquals(setOf("bad"), DataLoader.loadErrors.keys)
        // setContent composes the app again, so it reads the new loadErrors.
        rule.runOnUiThread {
            rule.activity.setContent { PilotToolkitTheme { PilotToolkitApp(false, {}, null, {}) } }
        }
        // A substring match is used because the text after the parenthesis is the parser's own
        // message.
        rule.onNodeWithText("Aircraft files not loaded: bad.json (", substring = true).assertIsDisplayed()
    }

    /** Optional sections give nulls; eswl type picks formula/thresholds/neither; a required field fails that file only. */
    @Test
    fun parseAircraftRules() {
        // Builds {"A":{"slope":1,"intercept":0},…} for all four categories, matching the formula s
        // below.
        val sub = "ABCD".map { """"$it":{"slope":1,"intercept":0}""" }.joinToString(",", "{", "}")
        val s = LinearFormula(1.0, 0.0).let { SubgradeFormulas(it, it, it, it) }
        // Files are written in the order min, full, thr, other, but the expected registry lists
        // them by id in alphabetical order.
        DataLoader.init(
            assetsOf(
                "min" to """{"label":"M","available":true,"weightLimits":{"maxRamp":9},"pcnError":null,"pcrError":""}""",
                "full" to """{"label":"F","available":false,"eswl":{"type":"formula","weightFactor":0.5,"wheelFactor":2},
                    "pcn":{"rigid":$sub,"flexible":$sub},"pcnError":"±1","fuelBuckets":[[1,2]]}""",
                "thr" to """{"label":"T","available":true,"eswl":{"type":"thresholds","note":"n",
                    "singleWheel":{"label":"S","value":1},"dualWheel":{"label":"D","value":2,"unit":"kg"}}}""",
                "other" to """{"label":"O","available":true,"eswl":{"type":"x","weightFactor":1,"wheelFactor":1}}""",
                "nolabel" to """{"available":true}""",
                "noavail" to """{"label":"X"}""",
                "norigid" to """{"label":"R","available":true,"pcn":{"flexible":$sub}}""",
            ),
        )
        // An integer such as wheelFactor 2 must come out as 2.0; a null pcnError and an empty
        // pcrError leave min equal to an Aircraft with default fields; and the unknown eswl type
        // "x" gives "other" neither eswl nor thresholds.
        assertEquals(
            listOf(
                Aircraft(
                    "full", "F", false, eswl = EswlConfig(0.5, 2.0), pcn = PavementFormulas(s, s),
                    pcnError = "±1", fuelBuckets = listOf(FuelBucket(1.0, 2.0)),
                ),
                Aircraft("min", "M", true, weightLimits = WeightLimits(maxRamp = 9)),
                Aircraft("other", "O", true),
                Aircraft(
                    "thr", "T", true,
                    eswlThresholds = EswlThresholds(EswlThresholdEntry("S", 1), EswlThresholdEntry("D", 2, "kg"), "n"),
                ),
            ),
            DataLoader.aircraftRegistry,
        )
        // A missing label, available field or rigid section rejects only that file; the others
        // still load.
        assertEquals(setOf("nolabel", "noavail", "norigid"), DataLoader.loadErrors.keys)
    }

    /** Max ramp blocks, MTOW warns, at-or-below BEW warns; in range or no limits gives null. */
    @Test
    fun weightLimitRules() {
        // Traced against the checks below, the three limits act as BEW 54000, MTOW 107600 and max
        // ramp 107850.
        val ac = Aircraft("x", "X", true, weightLimits = WeightLimits(54000, 107600, 107850))
        checkWeightLimits(107851.0, ac)!!.let { assertEquals(WarningLevel.DANGER, it.level); assertTrue(it.blocksCalculation) }
        // A weight exactly at max ramp only warns, and 107600 (exactly MTOW) gives null below, so
        // the MTOW warning starts above 107600.
        checkWeightLimits(107850.0, ac)!!.let { assertTrue("MTOW" in it.message && !it.blocksCalculation) }
        assertTrue("BEW" in checkWeightLimits(54000.0, ac)!!.message)
        assertNull(checkWeightLimits(107600.0, ac))
        assertNull(checkWeightLimits(54001.0, ac))
        assertNull(checkWeightLimits(1e9, Aircraft("y", "Y", true)))
    }

    /** forType and forCategory pick the formula of that pavement type and subgrade. */
    @Test
    fun formulaChoice() {
        // The slope is the type's position and the intercept the category's, so each pair is
        // unique; for example, the second type and third category give LinearFormula(2.0, 3.0).
        val s = { k: Double -> SubgradeFormulas(LinearFormula(k, 1.0), LinearFormula(k, 2.0), LinearFormula(k, 3.0), LinearFormula(k, 4.0)) }
        val pf = PavementFormulas(s(1.0), s(2.0))
        for (t in PavementType.entries) for (c in SubgradeCategory.entries) {
            assertEquals(LinearFormula(t.ordinal + 1.0, c.ordinal + 1.0), pf.forType(t).forCategory(c))
        }
    }

    /** Job 4: G650 thresholds; G700 limit block, ESWL, ACR/ACN (ceil) by system/type/subgrade, verdict. */
    @Test
    fun pavementForChosenAircraft() {
        // G650 is chosen by default, so its thresholds appear first.
        menu("Pavement")
        has("ESWL Thresholds")
        has("100,000 lbs")
        has("G650 ACN/ACR formulas are not yet available.")
        tap("G700")
        // Field 0 is the weight; field 1, used below, is the PCR/PCN value.
        val weight = rule.onAllNodes(hasSetTextAction())[0]
        weight.performTextInput("108000")
        // 108000 is above the 107850 max ramp, so the result section, ESWL included, is hidden.
        has("max ramp weight (107,850 lbs) — calculation blocked", true)
        gone("ESWL")
        weight.performTextClearance()
        weight.performTextInput("70000")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("200")
        has("24,630")
        has("ACR (Rigid, A – High)")
        // 211 is 11 over 200, which is 5.5%, and the message shows it as 5%.
        has("⛔ ACR 211 > PCR 200 — Pavement strength exceeded by 5%.", true)
        tap("PCN")
        has("✅ ACN 20 ≤ PCN 200 — Pavement is suitable.")
        tap("Flexible")
        tap("D Ultra")
        has("ACN (Flexible, D – Ultra Low)")
        has("25")
        // An aircraft with a PCN formula only still offers the system selector while PCR is chosen.
        rule.runOnUiThread {
            rule.activity.setContent { PilotToolkitTheme { PavementModule(getAircraftById("g700").copy(pcr = null)) } }
        }
        has("G700 ACR formulas are not yet available.", true)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("70000")
        rule.onNodeWithText("PCN").performClick()
        has("ACN (Rigid, A – High)")
    }

    /** Job 6: G650 has no buckets; G700's built-in buckets follow the slider. */
    @Test
    fun fuelBucketsSlider() {
        menu("Buckets")
        has("G650 fuel bucket data is not yet available.", true)
        tap("G700")
        has("5200.0 lbs/hr")
        // A slider progress of 13 is expected to read as 14.0 hr, with 3420.0 lbs/hr.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(13f) }
        has("14.0 hr")
        has("3420.0 lbs/hr")
        has("Using built-in data.", true)
    }

    /** Job 10: FLAS E/W marks and direction filter; meters/feet lookup with prefix filter and exact match. */
    @Test
    fun flightLevels() {
        menu("FL / m")
        val list = rule.onNode(hasScrollToIndexAction())
        // The list is lazy, so scrolling to 27600 composes the rows whose W marks are checked
        // next.
        list.performScrollToNode(hasText("27600"))
        assertTrue(rule.onAllNodesWithText("W").fetchSemanticsNodes().isNotEmpty())
        has("30100")
        tap("Westbound 186°–359°")
        gone("30100")
        has("31100")
        assertTrue(rule.onAllNodesWithText("W").fetchSemanticsNodes().isEmpty())
        tap("Eastbound 0°–179°")
        gone("29100")
        has("30100")
        tap("Meters ↔ Feet")
        val field = rule.onNode(hasSetTextAction())
        // 1200 m is an exact table match, so both 1,200 m and 3,900 ft appear.
        field.performTextInput("1200")
        has("1,200 m")
        has("3,900 ft")
        field.performTextClearance()
        // A partial input "12" lists entries that begin with 12, such as 12,500, and drops both
        // the exact result and 300.
        field.performTextInput("12")
        gone("1,200 m")
        has("12,500")
        gone("300")
        tap("ft")
        field.performTextInput("29200")
        has("8,900 m")
    }
}
