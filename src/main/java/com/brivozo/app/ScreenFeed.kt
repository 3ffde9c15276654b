/*
 * Captures this phone's screen into an ImageReader that is fed by a mirroring virtual display the
 * size of the real one, and passes each frame to Native. It is started with the consent result
 * under CONSENT. It goes into the foreground, obtains the MediaProjection from that consent and
 * then builds the reader and display. All shutdown paths, whether the projection stops, consent is
 * missing or the service is destroyed, go through stop, which tears everything down only once.
 */
package com.brivozo.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Captures this phone's screen while it is shared, with the person's consent, and hands every
 * frame to the engine. Runs in the foreground, as Android asks of screen capture.
 */
class ScreenFeed : Service() {
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.share_this_screen), NotificationManager.IMPORTANCE_LOW))
        val notice = Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_brivozo)
            .setContentTitle(getString(R.string.share_this_screen)).setOngoing(true).build()
        // The foreground service of media-projection type has to be running before
        // getMediaProjection is called.
        startForeground(1, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val consent = intent?.getParcelableExtra<Intent>(CONSENT)
        projection = consent?.let { getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(Activity.RESULT_OK, it) }
        // Without consent the service stops at once and nothing is captured.
        val capture = projection ?: return stop("no consent to capture the screen")
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val main = Handler(Looper.getMainLooper())
        capture.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { stop("the capture was stopped") }
        }, main)
        // The reader holds at most 2 images. acquireLatestImage skips older frames, and use closes
        // each image so its buffer can be reused.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).apply {
            setOnImageAvailableListener({ it.acquireLatestImage()?.use { image -> submit(image) } }, main)
        }
        display = capture.createVirtualDisplay("brivozo", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, null)
        // The engine hears about the capture size and density before any frame is submitted.
        Native.projectionBegin(width, height, metrics.densityDpi)
        return START_NOT_STICKY
    }

    /** One captured frame to the engine. */
    fun submit(image: android.media.Image) {
        val plane = image.planes[0]
        // Only the first plane is used, because RGBA_8888 has a single plane. rowStride is passed
        // because a row can be longer than width × 4 bytes.
        Native.projectionSubmit(plane.buffer, image.width, image.height, plane.rowStride)
    }

    private fun stop(reason: String): Int {
        // Projection is set to null before the teardown, so a later call such as onDestroy after
        // stopSelf skips it and projectionEnd is reported only once.
        val capture = projection
        projection = null
        if (capture != null) {
            Native.projectionEnd(reason)
            display?.release()
            reader?.close()
            capture.stop()
        }
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stop("sharing stopped")
        super.onDestroy()
    }

    companion object {
        const val CONSENT = "consent"
        private const val CHANNEL = "feed"
    }
}
