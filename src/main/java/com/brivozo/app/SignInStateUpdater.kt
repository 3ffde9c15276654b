package com.brivozo.app

import android.widget.EditText
import android.widget.TextView

/**
 * Shows whether a sign-in is remembered and under which name, and fills
 * an empty user field with that name.
 */
class SignInStateUpdater(
    private val state: TextView,
    private val activity: MainActivity,
    private val user: EditText
): (Line) -> Unit {
    override fun invoke(line: Line) {
        // Error lines leave both the label and the user field as they were.
        if (line.isError) return
        val name = line.text("name")
        state.text = if (!line.flag("saved")) activity.getString(R.string.sign_in_not_remembered)
        else if (name.isEmpty()) activity.getString(R.string.sign_in_remembered)
        else activity.getString(R.string.sign_in_remembered_as, name)
        // Fills the field only when it is empty, so a typed name is never overwritten.
        if (user.text.isEmpty()) user.setText(name)
    }
}
