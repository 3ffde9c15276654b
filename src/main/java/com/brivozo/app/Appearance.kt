package com.brivozo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

/**
 * The appearance a person chose: light, dark, or follow the system.
 */
object Appearance {
    const val LIGHT = "light"
    const val DARK = "dark"
    const val SYSTEM = "system"

    private const val FILE = "brivozo-appearance"
    private const val KEY = "mode"

    /** Every choice, in the order the setting offers it. */
    val CHOICES = listOf(LIGHT, DARK, SYSTEM)

    /** The platform value for each choice. Anything unknown follows the day. */
    fun nightMode(choice: String?): Int = when (choice) {
        DARK -> AppCompatDelegate.MODE_NIGHT_YES
        SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        else -> AppCompatDelegate.MODE_NIGHT_NO
    }

    /** The label the setting shows for each choice. */
    fun labelId(choice: String?): Int = when (choice) {
        DARK -> R.string.appearance_dark
        SYSTEM -> R.string.appearance_system
        else -> R.string.appearance_light
    }

    /** The position of a choice in the order the setting offers them. */
    fun indexOf(choice: String?): Int = CHOICES.indexOf(choice).takeIf { it >= 0 } ?: 0

    /** The choice at a position in the order the setting offers them. */
    fun at(index: Int): String = CHOICES.getOrElse(index) { LIGHT }

    /** What the person chose, light when they have not chosen. */
    fun stored(context: Context): String =
        preferences(context).getString(KEY, LIGHT) ?: LIGHT

    /** Applies what the person chose. */
    fun apply(context: Context) {
        AppCompatDelegate.setDefaultNightMode(nightMode(stored(context)))
    }

    /** Remembers a choice and applies it. */
    fun choose(context: Context, choice: String) {
        // The write is asynchronous, so the mode switches without waiting for the disk.
        preferences(context).edit().putString(KEY, choice).apply()
        // AppCompat applies this to activities already open as well, so the change shows without
        // restarting the app.
        AppCompatDelegate.setDefaultNightMode(nightMode(choice))
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
