/*
 * Runs a UI test on MainActivity: it checks the launch screen, moves to Crosswind through the
 * header menu, turns on dark mode and recreates the activity. It then expects the menu to offer
 * "Light Mode", which shows that the dark choice outlived the recreation.
 */
package com.beltato.pilottoolkit

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHeaderMenuAndRemembersDarkMode() {
        // This text is expected on screen at launch, before any menu choice.
        rule.onNodeWithText("Crew passdown · Maintenance status · History").assertIsDisplayed()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Crosswind").performClick()
        rule.onNodeWithText("Crosswind Calculator").assertIsDisplayed()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Dark Mode").performClick()
        // Recreation throws away the remembered state in PilotToolkitApp, so "Light Mode"
        // afterwards can only come from the dark-mode flag that the activity passes in again.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Light Mode").assertIsDisplayed()
    }
}
