/*
 * Draws the latest remote picture, scaled to fit or at actual size, with the cursor image drawn at
 * remote coordinates on top. Touches are ignored unless an input and a picture are present. They
 * are turned into remote pixels through the same scale and offset that onDraw uses, so a touch
 * lands where it appears. The touch mode decides between absolute presses and trackpad-style
 * relative moves.
 */
package com.brivozo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.min

/**
 * The remote screen: draws each picture and the cursor over it, and turns touches into pointer,
 * button and scroll events in the remote's pixels.
 */
class ScreenView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** Where the gestures go; null while the session may only watch. */
    interface Input {
        fun pointer(x: Float, y: Float)
        fun click(button: Int, x: Float, y: Float)
        fun button(button: Int, down: Boolean, x: Float, y: Float)
        fun scroll(dx: Float, dy: Float)
    }

    /**
     * When this is null, onTouchEvent returns false and no gesture is sent.
     */
    var input: Input? = null

    /** True: the finger moves the remote pointer like a trackpad. False: it touches where it lands. */
    var trackpad = true

    /** True: the picture is scaled to fit the view. False: it is drawn at its actual size. */
    var fit = true
        set(value) { field = value; invalidate() }

    var picture: Bitmap? = null
        private set
    private var cursor: Bitmap? = null
    private var cursorX = 0f
    private var cursorY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var moved = false

    fun showPicture(width: Int, height: Int, buffer: ByteBuffer) {
        picture = bitmap(picture, width, height, buffer)
        invalidate()
    }

    fun showCursor(width: Int, height: Int, buffer: ByteBuffer) {
        cursor = bitmap(cursor, width, height, buffer)
        invalidate()
    }

    fun moveCursor(x: Float, y: Float) {
        cursorX = x
        cursorY = y
        invalidate()
    }

    /**
     * The old bitmap is reused when the size is unchanged. The buffer must hold width × height × 4
     * bytes of ARGB_8888 pixels.
     */
    private fun bitmap(old: Bitmap?, width: Int, height: Int, buffer: ByteBuffer): Bitmap =
        (old?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).apply { copyPixelsFromBuffer(buffer) }

    /**
     * With fit on, the smaller ratio is used. A 1080×1920 view showing a 1920×1080 picture gives
     * min(0.5625, 1.78) = 0.5625. Otherwise the scale is 1.
     */
    private fun scale(): Float = picture?.takeIf { fit }?.let { min(width / it.width.toFloat(), height / it.height.toFloat()) } ?: 1f

    /** Centred when fitting; at actual size, shifted so that the cursor stays in view. */
    private fun offset(view: Int, remote: Int, at: Float): Float {
        val shown = remote * scale()
        // At actual size, a 1080-pixel view with a 1920-pixel remote and the cursor at 1500 gives
        // 540 − 1500 = −960. That is clamped to the range −840 to 0, so the right edge lines up
        // with the view.
        return if (fit || shown <= view) (view - shown) / 2 else (view / 2f - at).coerceIn(view - shown, 0f)
    }

    override fun onDraw(canvas: Canvas) {
        val shown = picture ?: return
        val s = scale()
        canvas.save()
        canvas.translate(offset(width, shown.width, cursorX), offset(height, shown.height, cursorY))
        canvas.scale(s, s)
        canvas.drawBitmap(shown, 0f, 0f, null)
        // The cursor is drawn inside the scaled canvas, so it scales and moves with the picture.
        cursor?.let { canvas.drawBitmap(it, cursorX, cursorY, null) }
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val to = input ?: return false
        val shown = picture ?: return false
        val s = scale()
        if (!trackpad) {
            // The view position is turned into remote pixels by taking away the offset and
            // dividing by the scale, then clamped inside the picture.
            val x = ((event.x - offset(width, shown.width, cursorX)) / s).coerceIn(0f, shown.width - 1f)
            val y = ((event.y - offset(height, shown.height, cursorY)) / s).coerceIn(0f, shown.height - 1f)
            moveCursor(x, y)
            to.pointer(x, y)
            when (event.actionMasked) {
                // A press holds button 1 and lifting releases it, while every event also moves the
                // pointer.
                MotionEvent.ACTION_DOWN -> to.button(1, true, x, y)
                MotionEvent.ACTION_UP -> to.button(1, false, x, y)
            }
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> moved = false
            MotionEvent.ACTION_MOVE -> {
                // Finger movement is divided by the scale, so it is measured in remote pixels.
                val dx = (event.x - lastX) / s
                val dy = (event.y - lastY) / s
                if (event.pointerCount > 1) { to.scroll(dx, dy); moved = true }
                else if (moved || abs(dx) + abs(dy) > 2) {
                    moveCursor((cursorX + dx).coerceIn(0f, shown.width - 1f), (cursorY + dy).coerceIn(0f, shown.height - 1f))
                    to.pointer(cursorX, cursorY)
                    moved = true
                } else return true
            }
            // Lifting without any move or scroll clicks button 1 where the cursor is.
            MotionEvent.ACTION_UP -> if (!moved) to.click(1, cursorX, cursorY)
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}
