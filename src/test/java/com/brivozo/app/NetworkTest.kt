/*
 * Drives the home screen's network parts. It sends UDP broadcasts that the app's listener turns
 * into a list of machines, and it works the relays dialog through its views and toasts. The relay
 * test then checks the engine's stored relay list after a restart.
 */
package com.brivozo.app

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration

class NetworkTest : ScreenTest() {
    @Test
    fun aMachineHeardTwiceIsListedOnceAndCanBeTapped() {
        val machines = view<LinearLayout>(R.id.machines)
        assertEquals(View.VISIBLE, view<View>(R.id.machinesEmpty).visibility)
        // An announcement in the same tab-separated form that Line parses, carrying a short number
        // and a name.
        val said = "brivozo\tshort=123456789\tname=Desk".toByteArray()
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // The same datagram is sent twice to the loopback broadcast address on port 21337, so
            // the list must merge repeats into one row.
            repeat(2) { socket.send(DatagramPacket(said, said.size, InetAddress.getByName("127.255.255.255"), 21337)) }
        }
        // The pause gives the receiving thread time to take the packets before the main looper
        // runs what it posted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, machines.childCount)
        assertEquals(View.GONE, view<View>(R.id.machinesEmpty).visibility)
        machines.getChildAt(0).performClick()
        // Tapping a listed machine dials its short number. The test environment has no network, so
        // the home message reports that instead.
        settle { text(R.id.homeMessage) == "Cannot reach 123456789: no network here." }
        view<View>(R.id.refresh).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Refresh empties the list, and nothing is sent again to refill it.
        assertEquals(0, machines.childCount)
    }

    /**
     * The dialog's custom view holds one row per relay, followed by the address field and the add
     * button as its last two children.
     */
    private fun relays(): LinearLayout =
        dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout

    private fun add(address: String) {
        val box = relays()
        (box.getChildAt(box.childCount - 2) as EditText).setText(address)
        box.getChildAt(box.childCount - 1).performClick()
    }

    @Test
    fun relaysAreAddedTurnedOffRemovedAndKept() {
        view<View>(R.id.relays).performClick()
        // The third address repeats the first, which triggers the "listed already" toast.
        for (address in listOf("one.test:4000", "two.test:4001", "one.test:4000")) add(address)
        assertEquals("one.test:4000 is listed already.", ShadowToast.getTextOfLatestToast())
        add("")
        assertEquals("Type a relay address as host:port.", ShadowToast.getTextOfLatestToast())
        ((relays().getChildAt(0) as LinearLayout).getChildAt(0) as CheckBox).isChecked = false
        ((relays().getChildAt(1) as LinearLayout).getChildAt(1) as Button).performClick()
        // The second row's button removed two.test:4001, so the engine now answers with an error
        // for that address.
        assertTrue(Line.of(Engine.relaySet("two.test:4001", true, true)).isError)
        // Restarting the engine reloads the relays from storage. This proves the removal and the
        // unchecked box were kept: one.test:4000 with enabled=0.
        Engine.start(activity)
        assertEquals(listOf("relay {address=one.test:4000, enabled=0}"), Engine.relayList().map { it.toString() })
    }
}
