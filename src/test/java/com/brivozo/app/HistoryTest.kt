/*
 * Drives the real screen through ScreenTest's helpers. In the first test, each dial counts as
 * finished once the home message names the target, and Recent and the history dialog must list the
 * targets newest first. After Clear, the empty note reappears, and once keeping is off a new dial
 * is not recorded. The second test relies on the sign-in dialog's children (explanation, state,
 * note, user, password): an empty password must be refused, a saved user must show in the state,
 * typing without a session must be refused, and forgetting twice must report that nothing is
 * saved.
 */
package com.brivozo.app

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class HistoryTest : ScreenTest() {
    private fun dial(target: String) {
        view<EditText>(R.id.target).setText(target)
        view<View>(R.id.connect).performClick()
        settle { text(R.id.homeMessage).contains(target) }
    }

    private fun recent() = view<LinearLayout>(R.id.recent).let { list -> (0 until list.childCount).map { (list.getChildAt(it) as Button).text } }

    private fun history(): LinearLayout {
        view<View>(R.id.history).performClick()
        return dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
    }

    @Test
    fun connectionsAreRecordedNewestFirstUntilKeepingIsOff() {
        dial("111")
        dial("222")
        assertEquals(listOf("222", "111"), recent())
        assertEquals(View.GONE, view<View>(R.id.recentEmpty).visibility)
        // Each history line starts with the short id followed by two spaces, so the text before
        // the first space is the target.
        assertEquals(listOf("222", "111"), (history().getChildAt(0) as TextView).text.lines().map { it.substringBefore(' ') })
        press(NO) // clear
        assertEquals(View.VISIBLE, view<View>(R.id.recentEmpty).visibility)
        (history().getChildAt(1) as CheckBox).isChecked = false
        press(YES)
        dial("333")
        assertEquals(emptyList<String>(), recent())
        assertEquals("", (history().getChildAt(0) as TextView).text)
        (history().getChildAt(1) as CheckBox).isChecked = true
    }

    private fun signIn(): List<View> {
        view<View>(R.id.signIn).performClick()
        settle()
        val box = dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
        return (0 until box.childCount).map { box.getChildAt(it) }
    }

    private fun toasted(id: Int) = settle { ShadowToast.getTextOfLatestToast() == activity.getString(id) }

    @Test
    fun aSignInIsSavedShownAndForgotten() {
        for (password in listOf("", "pw")) {
            // On the first pass the empty password should produce only the needs-a-password toast.
            // The second pass, with "pw", is the one that saves.
            val fields = signIn()
            (fields[3] as EditText).setText("ann")
            (fields[4] as EditText).setText(password)
            press(YES)
            if (password.isEmpty()) toasted(R.string.sign_in_needs_a_password)
        }
        toasted(R.string.sign_in_saved_message)
        assertEquals(activity.getString(R.string.sign_in_remembered_as, "ann"), (signIn()[1] as TextView).text)
        press(OTHER)
        toasted(R.string.sign_in_no_session)
        signIn()
        press(NO)
        toasted(R.string.sign_in_forgotten)
        signIn()
        press(NO)
        settle { ShadowToast.getTextOfLatestToast() == "No sign-in is saved." }
    }
}
