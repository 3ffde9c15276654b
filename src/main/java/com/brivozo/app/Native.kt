/*
 * Declares the Kotlin side of the brivozo native library's JNI entry points, all implemented in
 * native code; most return either a String or a Boolean. The shown callers only use the input
 * senders: Keys.tap wraps sendKey calls in modifier presses, and NativeScreenInput forwards
 * gestures to sendPointer, sendButton and sendScroll.
 */
package com.brivozo.app

import java.nio.ByteBuffer

/**
 * The JNI surface of libbrivozo.so.
 */
object Native {
    /**
     * Runs once, on the first access to Native; if the library cannot be loaded, that first access
     * throws and Native cannot be used afterwards.
     */
    init {
        System.loadLibrary("brivozo")
    }

    @JvmStatic external fun start(filesDir: String, downloadsDir: String): String
    @JvmStatic external fun recent(limit: Int): Array<String>
    @JvmStatic external fun history(limit: Int): Array<String>
    @JvmStatic external fun setKeepHistory(on: Boolean): String
    @JvmStatic external fun keepsHistory(): Boolean
    @JvmStatic external fun clearHistory(): String

    /** Removes one saved entry. Returns the session's reply line. */
    @JvmStatic external fun forgetSaved(address: String): String

    /**
     * password is nullable, so a caller may connect without one; the other arguments are passed
     * through as given.
     */
    @JvmStatic external fun connect(target: String, wantInput: Boolean, password: String?, remember: Boolean): String
    @JvmStatic external fun identity(): String
    @JvmStatic external fun signIn(): String

    @JvmStatic external fun signInState(): String
    @JvmStatic external fun saveSignIn(user: String, password: String): String
    @JvmStatic external fun forgetSignIn(): String

    @JvmStatic external fun reconnect(): String

    /** Starts hosting on this phone. */
    @JvmStatic external fun hostStart(port: Int, password: String): String
    @JvmStatic external fun hostStop()
    @JvmStatic external fun isHosting(): Boolean

    /** The host's inbox as lines. */
    @JvmStatic external fun hostPoll(): String

    @JvmStatic external fun say(text: String): String
    @JvmStatic external fun hostDecide(request: Long, allow: Boolean): Boolean
    @JvmStatic external fun hostDisconnectPeer()

    @JvmStatic external fun disconnect()

    @JvmStatic external fun releaseAll(): Boolean

    @JvmStatic external fun poll(): String
    @JvmStatic external fun stats(): String

    /** Copies the current frame into [out]. */
    @JvmStatic external fun copyPicture(out: ByteBuffer, width: Int, height: Int): Boolean
    @JvmStatic external fun pictureIsFresh(): Boolean

    /**
     * Sizes come back as Long, while ByteBuffer capacities are Int, so a caller must range-check a
     * size before allocating a buffer for copyPicture or copyCursor.
     */
    @JvmStatic external fun pictureSize(): Long

    @JvmStatic external fun cursorSize(): Long

    @JvmStatic external fun cursorIsFresh(): Boolean

    /** Copies the current cursor shape into [buffer]. */
    @JvmStatic external fun copyCursor(buffer: ByteBuffer): Boolean

    @JvmStatic external fun submitPassword(password: String, remember: Boolean)

    @JvmStatic external fun relayList(): Array<String>

    @JvmStatic external fun relayAdd(address: String): String

    @JvmStatic external fun relaySet(address: String, enabled: Boolean, remove: Boolean): String
    @JvmStatic external fun requestAccess(wantInput: Boolean, reason: String)
    @JvmStatic external fun requestFullFrame()

    @JvmStatic external fun discoveryStart(announce: Boolean): String

    @JvmStatic external fun discoveryPeers(): Array<String>
    @JvmStatic external fun discoveryRefresh()
    @JvmStatic external fun discoveryStop()

    @JvmStatic external fun projectionBegin(
        width: Int, height: Int, dpi: Int
    )

    @JvmStatic external fun projectionEnd(reason: String)

    /** Submits one projected frame; the return tells whether it was accepted. */
    @JvmStatic external fun projectionSubmit(
        image: ByteBuffer, width: Int, height: Int, stride: Int
    ): Boolean

    /**
     * Keys.tap and NativeScreenInput both ignore these Boolean results, so a false return changes
     * nothing for them.
     */
    @JvmStatic external fun sendPointer(x: Float, y: Float): Boolean
    @JvmStatic external fun sendButton(button: Int, down: Boolean, x: Float, y: Float): Boolean
    @JvmStatic external fun sendScroll(dx: Float, dy: Float, precise: Boolean): Boolean
    /**
     * Keys.tap passes its latched bitmask on every call, including the down and up of each
     * modifier key. With CTRL=2 and SHIFT=1 latched, that is 3 on all six calls: ctrl down, shift
     * down, key down, key up, shift up, ctrl up.
     */
    @JvmStatic external fun sendKey(name: String, down: Boolean, modifiers: Int): Boolean
    @JvmStatic external fun sendText(text: String): Boolean
}
