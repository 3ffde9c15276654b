/*
 * Checks that the home screen shows the identity the engine created, and that an appearance choice
 * is both stored and applied. The appearance test picks each choice through the spinner, then
 * checks the stored value and AppCompat's process-wide night mode.
 */
package com.brivozo.app

import android.widget.Spinner
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : ScreenTest() {
    @Test
    fun showsTheIdentityTheEngineMade() {
        // The short identity is shown as exactly nine digits.
        assertTrue(text(R.id.identityShort).matches(Regex("\\d{9}")))
        assertEquals(Engine.identity.text("fingerprint"), text(R.id.identityFingerprint))
        assertEquals("BrivoZo 1.0", text(R.id.about))
    }

    @Test
    fun anAppearancePickIsStoredAndApplied() {
        // A fresh install starts on Light.
        assertEquals("Light", view<Spinner>(R.id.appearance).selectedItem)
        for ((choice, mode) in listOf(Appearance.DARK to MODE_NIGHT_YES, Appearance.LIGHT to MODE_NIGHT_NO)) {
            view<Spinner>(R.id.appearance).setSelection(Appearance.CHOICES.indexOf(choice))
            // Running the main looper delivers the spinner's selection callback, which stores and
            // applies the choice.
            settle()
            assertEquals(choice, Appearance.stored(activity))
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
        // The stored choice is applied when the app starts again.
        Appearance.choose(activity, Appearance.DARK)
        // Night mode is forced off here so the assertion below can only pass if the application's
        // onCreate reapplies the stored Dark choice.
        AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_NO)
        activity.application.onCreate()
        assertEquals(MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is global and outlives this test, so it is put back to light for
        // the tests that follow.
        AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_NO)
    }
}
