/*
 * Tests the Settings screen: the API key is kept only in the secret store, AI use needs explicit
 * consent, the model ID is trimmed, the appearance reaches the drawn theme, and the graph screen
 * shows a hint when no notes are linked.
 */
package com.zenlefen.quire.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class SettingsTest : AppTest() {
    private fun toggleConsent() {
        // onNode needs exactly one match, so this only works while the screen shows a single
        // toggle.
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
    }

    @Test
    fun theKeyIsAddedReplacedAndDeletedAndConsentNeedsAllow() {
        launch()
        menu("Settings")
        click("Add API key")
        field("API key", "sk-first")
        click("Save key")
        assertTrue(workspace.hasOpenAIKey)
        assertEquals("sk-first", workspace.secrets.read("openai"))
        // The key must live only in workspace.secrets. No preference value, in string form, may
        // contain it.
        assertFalse(workspace.preferences.all.values.any { it.toString().contains("sk-first") })
        click("Replace API key")
        field("API key", "sk-second")
        click("Save key")
        assertEquals("sk-second", workspace.secrets.read("openai"))
        toggleConsent()
        // Turning the toggle on and dismissing with "Keep disabled" leaves consent off. Only
        // "Allow" turns it on.
        click("Keep disabled")
        assertFalse(workspace.aiConsent)
        toggleConsent()
        click("Allow")
        assertTrue(workspace.aiConsent)
        compose.onNodeWithText("Model:", substring = true).performClick()
        // The typed " gpt-test " is saved trimmed.
        field("Model ID", " gpt-test ")
        click("Save")
        assertEquals("gpt-test", workspace.model)
        click("Delete API key")
        assertFalse(workspace.hasOpenAIKey)
        assertFalse(workspace.secrets.has("openai"))
        // Deleting the key also withdraws consent.
        assertFalse(workspace.aiConsent)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAppearanceIsAppliedToTheTheme() {
        launch()
        fun background(): Int {
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            // Only the centre pixel is sampled. Luminance below 0.2 counts as dark and above 0.8
            // as light.
            return picture.getPixel(view.width / 2, view.height / 2)
        }
        menu("Settings")
        click("Dark")
        assertTrue(Color.luminance(background()) < 0.2f)
        click("Light")
        assertTrue(Color.luminance(background()) > 0.8f)
        assertEquals("Light", workspace.preferences.getString("appearance", null))
    }

    @Test
    fun theGraphExplainsHowToLinkNotes() {
        launch()
        menu("Graph")
        assertTrue(shows("Link notes with [[Note title]] to see their relationships here."))
        click("Back")
        assertTrue(shows("All notes"))
    }
}
