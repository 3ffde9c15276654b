/*
 * Forwards each ScreenView.Input gesture to the matching Native sender and drops the Boolean
 * results; scroll is always sent as non-precise.
 */
package com.brivozo.app

/**
 * The bridge's ScreenView.Input: every gesture the screen produces,
 * forwarded to native.
 */
class NativeScreenInput : ScreenView.Input {
    override fun pointer(x: Float, y: Float) {
        Native.sendPointer(x, y)
    }
    /**
     * A click is sent as a press, then a release, at the same point.
     */
    override fun click(button: Int, x: Float, y: Float) {
        Native.sendButton(button, true, x, y)
        Native.sendButton(button, false, x, y)
    }
    override fun button(button: Int, down: Boolean, x: Float, y: Float) {
        Native.sendButton(button, down, x, y)
    }
    override fun scroll(dx: Float, dy: Float) {
        Native.sendScroll(dx, dy, false)
    }
}
