/*
 * Toasts an error line's detail text, or the sign-in-saved string otherwise; a missing detail
 * toasts empty text.
 */
package com.brivozo.app

class SignInSavedToast(private val activity: MainActivity) : (Line) -> Unit {
    override fun invoke(saved: Line) {
        activity.toast(if (saved.isError) saved.text("detail") else activity.getString(R.string.sign_in_saved_message))
    }
}
