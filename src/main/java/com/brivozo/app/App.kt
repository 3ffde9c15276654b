package com.brivozo.app

import android.app.Application

/**
 * Applies the appearance the person chose before any screen draws.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity exists, so the first screen already matches.
        Appearance.apply(this)
    }
}
