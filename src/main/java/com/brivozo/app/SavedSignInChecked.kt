package com.brivozo.app

/**
 * Types the saved sign-in once the check succeeds, or shows why it failed.
 */
class SavedSignInChecked(private val activity: MainActivity) : (Line) -> Unit {
    override fun invoke(saved: Line) {
        // Typing happens only on success; a failure shows its detail, or empty text when there is
        // none.
        if (saved.isError) activity.toast(saved.text("detail"))
        else activity.typeTheSavedSignIn()
    }
}
