/*
 * Opens the app under Robolectric the way Android would. It prints the identity shown on the home
 * screen and renders the whole window into a PNG under target/. The main method runs it as a JUnit
 * class, so it works outside a test runner, and the exit code reports the result.
 */
package com.brivozo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: Robolectric is this app's host here. Starts App and MainActivity as Android would,
 * prints the identity that the home screen shows and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h960dp")
class Start {
    @Test
    fun open() {
        // setup brings the activity up and draws it; idle then runs work posted during start, such
        // as the identity text.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val shown = { id: Int -> activity.requireViewById<TextView>(id).text }
        println("This device: ${shown(R.id.identityShort)}  words: ${shown(R.id.identityFingerprint)}")
        val root = activity.window.decorView
        // Native graphics mode draws real pixels. The configured qualifiers set the window's size,
        // which fixes the bitmap's width and height.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory, and writing throws if target/ does not
        // exist.
        val file = File("target/home.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The home screen is in $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the test class directly, prints each failure's stack trace, and exits with 0 on
            // success and 1 otherwise.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
