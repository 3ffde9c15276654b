/*
 * Runs whole sessions in which this phone dials its own shared short number, so the dialling half
 * and the sharing half live in one process. A session goes share, dial, password prompt, the host
 * allowing the request, then confirming the same words. The tests then check the picture, touch
 * input, key and text sending, control requests, and what happens after a hang-up or a dropped
 * connection.
 */
package com.brivozo.app

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer

class SessionTest : ScreenTest() {
    private val screen get() = view<ScreenView>(R.id.screen)

    /**
     * Dials this phone's own short number. The checkbox decides whether the session asks for input
     * control from the start.
     */
    private fun dial(control: Boolean) {
        view<CheckBox>(R.id.wantInput).isChecked = control
        view<EditText>(R.id.target).setText(short)
        view<View>(R.id.connect).performClick()
    }

    /** Answers the password prompt. */
    private fun password(typed: String, remember: Boolean) {
        // Waits until the latest dialog is the password prompt, recognised by its remember
        // checkbox. The password field is that checkbox's first sibling.
        settle { dialog().isShowing && dialog().findViewById<CheckBox>(R.id.rememberPassword) != null }
        val box = dialog().findViewById<CheckBox>(R.id.rememberPassword)!!
        box.isChecked = remember
        ((box.parent as LinearLayout).getChildAt(0) as EditText).setText(typed)
        press(YES)
    }

    /** Allows the host's request, then says the words are the same. */
    private fun allow() {
        // The sharing half's request dialog is titled with the caller's short number. Once the
        // engine connects, the next dialog asks whether both sides see the same words.
        settle { titled(short) }
        press(YES)
        settle { Engine.connected && dialog().getButton(YES).text == activity.getString(R.string.yes_same_words) }
        press(YES)
    }

    @Test
    fun anEmptyTargetIsToldOnHome() {
        view<View>(R.id.connect).performClick()
        settle { text(R.id.homeMessage) == "Type the number of the machine to reach." }
    }

    @Test
    fun aSessionShowsThePictureAndSendsInput() {
        share("secret")
        dial(true)
        // A wrong password reopens the prompt with a message, and the right one is then
        // remembered.
        password("wrong", false)
        settle { dialog().findViewById<TextView>(android.R.id.message)?.text == "Wrong password, try again." }
        password("secret", true)
        allow()
        assertEquals(View.VISIBLE, view<View>(R.id.session).visibility)
        // A 4×2 frame with 16-byte rows (4 pixels × 4 bytes), 32 bytes in all, every byte 0xFF.
        assertTrue(Native.projectionSubmit(ByteBuffer.allocateDirect(32).put(ByteArray(32) { -1 }), 4, 2, 16))
        settle { screen.picture?.width == 4 }
        assertEquals(View.GONE, view<View>(R.id.sessionStatus).visibility)
        // A 400×200 view over the 4×2 picture makes each remote pixel 100 view pixels.
        screen.layout(0, 0, 400, 200)
        val tap = { x: Float, y: Float ->
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                screen.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
            }
        }
        // The pointer starts at 0,0, so the tap clicks there regardless of where it lands.
        tap(10f, 10f) // a trackpad tap clicks where the pointer is
        assertEquals("0,0", Engine.stats().text("last_click"))
        view<CheckBox>(R.id.pointerMode).isChecked = false // direct touch: 100 view pixels a remote one
        tap(250f, 150f)
        // 250/100 gives column 2 and 150/100 gives row 1.
        assertEquals("2,1", Engine.stats().text("last_click"))
        // The handle toggles the control bar. The second click shows it again so the key bar can
        // be used.
        view<View>(R.id.controlsHandle).performClick()
        assertEquals(View.GONE, view<View>(R.id.controlBar).visibility)
        view<View>(R.id.controlsHandle).performClick()
        val keyBar = view<LinearLayout>(R.id.keyBar)
        (keyBar.getChildAt(0) as CheckBox).isChecked = true
        (0 until keyBar.childCount).map { keyBar.getChildAt(it) }.first { (it as Button).text == "Esc" }.performClick()
        // releaseAll returns false when no key was still held.
        assertFalse("every key was released", Native.releaseAll())
        view<EditText>(R.id.typing).setText("hi")
        view<View>(R.id.details).performClick()
        val details = dialog().findViewById<TextView>(android.R.id.message)!!.text
        // The two taps give clicks: 2, and the checked first key-bar box adds ctrl to Esc.
        for (shown in listOf("clicks: 2", "last_key: ctrl+escape", "last_text: hi")) assertTrue(details.contains(shown))
        press(YES) // close
        view<View>(R.id.hangUp).performClick()
        settle { !Engine.connected && view<View>(R.id.home).visibility == View.VISIBLE }
        val recent = view<LinearLayout>(R.id.recent)
        // The bullet marks a recent machine whose password was saved. A long press offers to
        // forget it.
        assertEquals("$short •", (recent.getChildAt(0) as Button).text)
        recent.getChildAt(0).performLongClick()
        press(YES) // forget the saved password
        assertEquals(short, (recent.getChildAt(0) as Button).text)
    }

    @Test
    fun askingToControlLetsTheSavedSignInBeTyped() {
        share("secret")
        // Without asking for control, the session starts with no input.
        dial(false)
        password("secret", false)
        allow()
        assertNull(screen.input)
        view<View>(R.id.details).performClick()
        // From details, the neutral button asks for control, with a reason typed into the dialog's
        // custom field.
        press(OTHER)
        (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("to help")
        press(YES)
        // The sharing half's prompt names the asker and shows the typed reason as its message.
        settle { titled(activity.getString(R.string.request_control, short)) }
        assertEquals("to help", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        press(YES)
        settle { screen.input != null }
        Engine.saveSignInOffThread("ann", "pw") {}
        view<View>(R.id.details).performClick()
        // Once control is granted and a sign-in is saved, the neutral button types it instead.
        // Only the password reaches last_text.
        press(OTHER) // type the saved sign-in
        settle { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.sign_in_typed) }
        assertEquals("pw", Engine.stats().text("last_text"))
    }

    @Test
    fun aDroppedSessionIsHeldUntilTheScreenListensAndCanBeReached() {
        share("secret")
        dial(true)
        password("secret", true)
        allow()
        // With no screen listening, the engine holds the drop until a screen is attached again.
        Engine.listen(null)
        Engine.hostDisconnectPeer()
        settle { !Engine.connected }
        Engine.listen(activity)
        settle { text(R.id.homeMessage) == "The other side dropped the connection." }
        // The dropped-connection dialog offers to reconnect, which goes through the host's allow
        // step again.
        press(YES) // connect again
        allow()
        assertTrue(Engine.connected)
        Engine.connect("1", false, null, false) {} // fails, and the earlier session's pump has stopped
        settle { !Engine.connected }
    }
}
