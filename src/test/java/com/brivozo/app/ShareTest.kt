/*
 * Covers the sharing half. It turns sharing on with or without a password and answers requests
 * that this phone dials to itself. It checks that allowing, chatting, dropping, refusing and
 * stopping each reach the dialling half's home message. It also checks that granting
 * screen-capture consent starts ScreenFeed, after which frames are accepted.
 */
package com.brivozo.app

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer

class ShareTest : ScreenTest() {
    /** The dialling half asks to see this phone; the request's dialog is the latest. */
    private fun ask(password: String) {
        Engine.connect(short, false, password, false) {}
        settle { titled(short) }
    }

    @Test
    fun sharingWithAPasswordAllowsARequestChatsAndDropsThePeer() {
        share("secret")
        // While sharing, the status line shows the short number it shares as.
        assertEquals(activity.getString(R.string.sharing_as, short), text(R.id.shareStatus))
        ask("secret")
        press(YES)
        settle { Engine.connected && text(R.id.shareStatus) == activity.getString(R.string.share_peer, short) }
        press(YES) // the same words
        // say returns "ok" once sent, and the sharing half shows the text as a toast.
        assertEquals("ok", Engine.say("hello"))
        settle { ShadowToast.getTextOfLatestToast() == "hello" }
        // Tapping the status while a peer is connected offers to drop it; yes ends the session.
        view<TextView>(R.id.shareStatus).performClick()
        press(YES)
        settle { !Engine.connected }
        assertEquals("The other side dropped the connection.", text(R.id.homeMessage))
        view<SwitchCompat>(R.id.shareSwitch).isChecked = false
        settle { !Engine.hosting && text(R.id.shareStatus) == activity.getString(R.string.share_off) }
    }

    @Test
    fun withoutAPasswordTheSwitchTurnsBackOff() {
        share("")
        // An empty password is refused, so the switch reverts and the status explains why.
        assertFalse(view<SwitchCompat>(R.id.shareSwitch).isChecked)
        assertEquals("Sharing needs a password.", text(R.id.shareStatus))
    }

    @Test
    fun aRefusalAndAStopReachTheDiallingHalf() {
        share("secret")
        ask("secret")
        // Declining the request sends a refusal that appears on the dialling half's home screen.
        press(NO)
        settle { text(R.id.homeMessage) == "The other side refused." }
        ask("secret")
        press(YES)
        settle { Engine.connected }
        // Turning sharing off during a session disconnects both halves, with its own message.
        view<SwitchCompat>(R.id.shareSwitch).isChecked = false
        settle { !Engine.connected && text(R.id.homeMessage) == "The other side stopped sharing." }
    }

    @Test
    fun theScreenFeedStartsWithConsentAndReachesTheEngine() {
        share("secret")
        // Turning sharing on asks for capture consent through an activity started for a result,
        // answered here with RESULT_OK.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, Intent())
        val feed = shadowOf(activity).nextStartedService
        assertEquals(ScreenFeed::class.java.name, feed.component?.className)
        // The service is created and given a start command by hand, as Robolectric only records
        // the start.
        Robolectric.buildService(ScreenFeed::class.java, feed).create().startCommand(0, 1)
        val frame = ByteBuffer.allocateDirect(2 * 2 * 4).put(ByteArray(16) { 7 })
        // A 2×2 frame with 8-byte rows, 16 bytes in all, is accepted once the feed runs.
        assertTrue(Native.projectionSubmit(frame, 2, 2, 8))
    }
}
