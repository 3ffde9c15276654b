/*
 * Base class for the screen tests. It builds MainActivity under Robolectric, opens it before each
 * test and, after each test, ends any session or sharing before destroying the activity. Tests
 * talk to the screen through view lookups and the latest dialog. Because the engine answers from
 * other threads, they call settle to sleep briefly and drain the main looper until a condition
 * holds.
 */
package com.brivozo.app

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opens MainActivity as the app starts it, and waits for the engine's answers. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity controller.
     */
    private val screen = Robolectric.buildActivity(MainActivity::class.java)

    /** The screen as it is now, a new one after AppCompat recreated it. */
    val activity: MainActivity get() = screen.get()

    @Before
    fun open() {
        // setup takes the activity through create, start and resume, and makes it visible.
        screen.setup()
        settle()
    }

    @After
    fun close() {
        // The engine outlives the activity, so the session and sharing are ended, and the engine
        // is seen to be disconnected, before the activity is torn down.
        Engine.disconnect()
        Engine.hostStop()
        settle { !Engine.connected }
        screen.pause().stop().destroy()
    }

    /** Runs the main thread until [done], for at most five seconds. */
    fun settle(done: () -> Boolean = { true }) {
        // Five-second deadline from now.
        val end = System.currentTimeMillis() + 5_000
        do {
            // The sleep lets engine threads post their work; idle then runs everything queued on
            // the main looper. The loop body always runs once, so settle() with the default
            // condition is a single short drain.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!done() && System.currentTimeMillis() < end)
        // After the deadline, a condition that still does not hold fails the test.
        assertTrue("waited in vain", done())
    }

    /**
     * The engine identity's nine-digit short number, which the tests dial to reach this same
     * phone.
     */
    val short get() = Engine.identity.text("short")

    /** Shares this phone with [password]. */
    fun share(password: String) {
        view<EditText>(R.id.sharePassword).setText(password)
        view<CompoundButton>(R.id.shareSwitch).isChecked = true
        // Sharing without a password flips the switch back off, so waiting stops either when the
        // engine is hosting or when the switch has reverted.
        settle { Engine.hosting || !view<CompoundButton>(R.id.shareSwitch).isChecked }
    }

    /** Whether the latest dialog shows and its title holds [text]. */
    fun titled(text: String) = dialog().isShowing &&
        dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.contains(text) == true

    /**
     * Throws if the current activity has no such view.
     */
    fun <T : View> view(id: Int): T = activity.requireViewById(id)

    fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Fails with a cast error if the latest dialog is not an AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses one of the latest dialog's buttons. */
    fun press(which: Int) {
        dialog().getButton(which).performClick()
        // The click's effects, including any new dialog, arrive through the main looper.
        settle()
    }

    companion object {
        const val YES = DialogInterface.BUTTON_POSITIVE
        const val NO = DialogInterface.BUTTON_NEGATIVE
        const val OTHER = DialogInterface.BUTTON_NEUTRAL
    }
}
