/*
 * Drives the Fuel and Crosswind modules through the header menu and tests Calculations directly.
 * type replaces text fields by their index and skips any "-" argument. texts() collects all
 * on-screen text in semantics order, and the result card is read as everything after the "Clear"
 * button.
 */
package com.beltato.pilottoolkit

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltato.pilottoolkit.data.Calculations
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FuelAndCrosswindTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun open(label: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(label).performClick()
    }

    /**
     * Index i follows the order of editable nodes in the semantics tree, and
     * performTextReplacement overwrites the whole field.
     */
    private fun type(vararg v: String) = v.forEachIndexed { i, s ->
        if (s != "-") rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(s)
    }

    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Fuel job: order auto-filled from total − on board, quantities rounded up to 10, ASTM-corrected at 40°C. */
    @Test
    fun fuelOrderShowsRoundedQuantities() {
        open("Fuel")
        // Sets temperature 15°C, leaves density as it is, and sets a total of 11000 and 7000 on
        // board, so field 4 should fill with 4000.
        type("15", "-", "11000", "7000")
        rule.onAllNodes(hasSetTextAction())[4].assert(hasText("4000"))
        rule.onNodeWithText("← calculated").assertExists()
        // At 6.760 lb/gal, 4000 lb is 591.7 US gal, which rounds up to 600; 2239.9 L rounds up to
        // 2,240; and 492.7 imperial gal rounds up to 500.
        for ((label, value) in listOf("US Gallons" to "600", "Liters" to "2,240", "Imperial Gallons" to "500")) {
            rule.onNodeWithText(label).assertExists()
            rule.onNodeWithText(value).assertExists()
        }
        rule.onAllNodesWithText("6.760 lb/gal").assertCountEquals(2)
        // Only field 0 (temperature) changes; at 40°C the fuel is lighter, so the same weight
        // needs 610 gallons.
        type("40")
        rule.onNodeWithText("Corrected density (40°C)").assertExists()
        rule.onNodeWithText("610").assertExists()
    }

    /** Under a comma-decimal locale, a density unit switch and Clear write text that still parses. */
    @Test
    fun densityTextStaysParseableUnderCommaLocale() {
        val locale = Locale.getDefault()
        // German formatting uses a comma decimal, and the finally block restores the old default
        // so other tests are unaffected.
        Locale.setDefault(Locale.GERMANY)
        try {
            open("Fuel")
            type("15", "-", "11000", "7000")
            rule.onNodeWithText("kg/L").performClick()
            rule.onNodeWithText("US Gallons").assertExists()
            rule.onNodeWithText("lb/gal").performClick()
            rule.onNodeWithText("Clear").performClick()
            type("15", "-", "11000", "7000")
            rule.onNodeWithText("US Gallons").assertExists()
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** Crosswind job: components and gust components for runway 27, wind 280/25 G35. */
    @Test
    fun crosswindShowsComponents() {
        open("Crosswind")
        type("27", "28025", "35")
        val card = texts().dropWhile { it != "Clear" }.drop(1).joinToString(" ")
        // Runway 27 against wind 280/25 is 10° apart: 25·sin10° = 4.3 gives 4, 25·cos10° = 24.6
        // gives 25, and the 35 kt gust gives 6.1 → 6 and 34.5 → 34.
        assertEquals("Crosswind 4 kts Headwind 25 kts Gust Crosswind 6 kts Gust Headwind 34 kts", card)
    }

    /** ASTM correction is identity at 15°C and lighter warm / heavier cold; round-up and °F rules. */
    @Test
    fun calculationRules() {
        // At 15°C the result is SG × 8.3454 lb/gal with no correction.
        assertEquals(0.8 * 8.3454, Calculations.astmDensityLbGal(0.8, 15.0), 1e-9)
        val warm = Calculations.astmDensityLbGal(0.81, 40.0) / (0.81 * 8.3454)
        val cold = Calculations.astmDensityLbGal(0.81, -30.0) / (0.81 * 8.3454)
        assertTrue("$warm", warm in 0.97..0.99)
        assertTrue("$cold", cold in 1.03..1.06)
        // 731 rounds up to 740, 740 stays 740, 0.1 rounds up to 10, and 0 stays 0.
        assertEquals(listOf(740, 740, 10, 0), listOf(731.0, 740.0, 0.1, 0.0).map(Calculations::roundUpToTen))
        assertEquals(100.0, Calculations.fahrenheitToCelsius(212.0), 1e-9)
        assertEquals(-40.0, Calculations.fahrenheitToCelsius(-40.0), 1e-9)
    }

    /** Fuel warnings: thresholds, only the first shown, SG unit, °F converted before the check. */
    @Test
    fun fuelWarnings() {
        open("Fuel")
        fun check(temp: String, density: String, msg: String?) {
            type(temp, density)
            // With a null msg, listOfNotNull gives an empty list, so no warning may show; with a
            // message, exactly that one must show.
            assertEquals("$temp/$density", listOfNotNull(msg), texts().filter { it.startsWith("⛔") || it.startsWith("⚠") })
        }
        check("-41", "6.76", "⛔ Temperature is below −40°C. Approaching Jet-A freeze point.")
        check("-40", "6.76", null)
        // At 56°C with 6.40 lb/gal, both limits are crossed, but only the temperature warning
        // shows.
        check("56", "6.40", "⚠ Temperature is above +55°C. Verify conditions.")
        // 6.40 / 8.3454 = 0.767 SG, and −40°C and 55°C are themselves not warned.
        check("55", "6.40", "⚠ Density 0.767 SG is below Jet-A minimum spec (0.775).")
        check("", "7.10", "⚠ Density 0.851 SG is above Jet-A maximum spec (0.840).")
        // 6.47 gives 0.775 SG and 7.01 gives 0.840 SG, both at the spec limits and not warned.
        check("", "6.47", null)
        check("", "7.01", null)
        rule.onNodeWithText("SG").performClick()
        check("", "0.841", "⚠ Density 0.841 SG is above Jet-A maximum spec (0.840).")
        check("", "0.774", "⚠ Density 0.774 SG is below Jet-A minimum spec (0.775).")
        // The toggle switches temperature to °F: 100°F is 37.8°C (no warning), 140°F is 60°C and
        // −41°F is −40.6°C.
        rule.onNode(isToggleable()).performClick()
        check("100", "0.810", null)
        check("140", "0.810", "⚠ Temperature is above +55°C. Verify conditions.")
        check("-41", "0.810", "⛔ Temperature is below −40°C. Approaching Jet-A freeze point.")
    }

    /** Wind parsing, heading vs runway number, gust only above steady wind, tailwind, pure crosswind. */
    @Test
    fun crosswindRules() {
        open("Crosswind")
        fun check(rwy: String, wind: String, gust: String, card: String) {
            type(rwy, wind, gust)
            assertEquals("$rwy $wind $gust", card, texts().dropWhile { it != "Clear" }.drop(1).joinToString(" "))
        }
        check("27", "280/25", "", "Crosswind 4 kts Headwind 25 kts")
        rule.onAllNodes(hasSetTextAction())[1].assert(hasText("280/25"))
        // A wind of "280" with no speed leaves the card empty.
        check("270", "280", "", "")
        // A gust equal to the steady 25 kt adds no gust lines, and the three-digit "270" is read
        // as a heading.
        check("270", "28025", "25", "Crosswind 4 kts Headwind 25 kts")
        // Runway 09 is 90°, and wind from 280 is 170° off, so 25·cos10° shows as a 25 kt tailwind.
        check("09", "28025", "30", "Crosswind 4 kts Tailwind 25 kts Gust Crosswind 5 kts Gust Tailwind 30 kts")
        // The heading 090 against wind 360 is 90° off: a pure crosswind with a 0 kt headwind.
        check("090", "36020", "30", "Crosswind 20 kts Headwind 0 kts Gust Crosswind 30 kts Gust Headwind 0 kts")
    }
}
