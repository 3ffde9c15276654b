/*
 * Toasts an error line's detail text, or the sign-in-forgotten string otherwise; a missing detail
 * toasts empty text.
 */
package com.brivozo.app

class SignInForgottenToast(private val activity: MainActivity) : (Line) -> Unit {
    override fun invoke(gone: Line) {
        activity.toast(if (gone.isError) gone.text("detail") else activity.getString(R.string.sign_in_forgotten))
    }
}
