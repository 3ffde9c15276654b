package com.brivozo.app

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The one gateway to the engine.
 *
 * Slow calls into the engine are made from one background thread, then the
 * answer is posted to the main thread for the screen to draw.
 */
object Engine {
    private const val TAG = "BrivoZo"

    /** Something that happened that no opening call was waiting for. */
    interface Listener {
        /** A line the hosting half produced. Runs on the main thread. */
        fun onHost(line: Line) {}

        /** A line the dialling half produced. Runs on the main thread. */
        fun onSession(line: Line) {}

        /** A new remote picture. Runs on the main thread. */
        fun onPicture(width: Int, height: Int, buffer: ByteBuffer) {}

        /** A new cursor shape. Runs on the main thread. */
        fun onCursorImage(width: Int, height: Int, buffer: ByteBuffer) {}
    }

    private val main = Handler(Looper.getMainLooper())

    /*
     * Events with nobody to receive them. A screen that is building itself has
     * no listener yet, and an event that arrives then is held, in order,
     * until somebody is listening.
     */
    private val held = HeldLines()

    private var listener: Listener? = null

    /** What the engine answered when it started. */
    var identity: Line = Line.of("identity")
        private set

    /** Starts the engine and remembers its answer when it is not an error. */
    fun start(context: Context): Line {
        // getExternalFilesDir returns null when shared storage is unavailable, so downloads fall
        // back to app-private storage.
        val downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, "Downloads")
        val answer = Line.of(Native.start(context.filesDir.absolutePath, downloads.absolutePath))
        // An error answer leaves the earlier identity in place.
        if (!answer.isError) identity = answer
        Log.i(TAG, "started: $answer")
        return answer
    }

    /** Who hears from the engine from now on, handed whatever arrived in the meantime. */
    fun listen(listener: Listener?) {
        Engine.listener = listener
        // The flush is posted rather than run here, so held lines reach the new listener on the
        // main thread after this call returns. A null listener leaves lines held.
        if (listener != null) main.post { flush() }
    }

    // ---------------------------------------------------------------------
    // The dialling half
    // ---------------------------------------------------------------------

    /**
     * True from a connection opening until it closes, fails, is refused, is disconnected or gives
     * way to a new one.
     */
    @Volatile
    var connected = false
        private set

    // Calls into the engine are made from one background thread, so a slow
    // call never blocks the thread that draws.
    private val control = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "brivozo-control").apply { isDaemon = true }
    }

    @Volatile
    private var sessionRunning = false
    /**
     * Only touched on the control thread, by startPump and stopSessionThread.
     */
    private var sessionThread: Thread? = null

    /** Reaches somebody. Runs on a background thread, then calls [then] on the main one. */
    fun connect(
        target: String,
        wantInput: Boolean,
        password: String?,
        remember: Boolean,
        then: (Line) -> Unit,
    ) {
        control.execute {
            // The previous pump must end before a new one starts, so only one thread polls the
            // session.
            stopSessionThread()
            val answer = Line.of(Native.connect(target, wantInput, password, remember))
            // The pump starts only when the engine accepted, and that is also when connected
            // becomes true.
            if (!answer.isError) startPump()
            main.post { then(answer) }
        }
    }

    /** Connects again to what the last connection reached. */
    fun reconnect(then: (Line) -> Unit) {
        control.execute {
            stopSessionThread()
            val answer = Line.of(Native.reconnect())
            if (!answer.isError) startPump()
            main.post { then(answer) }
        }
    }

    private fun startPump() {
        connected = true
        sessionRunning = true
        sessionThread = Thread({ pumpSession() }, "brivozo-session").apply {
            isDaemon = true
            start()
        }
    }

    private fun pumpSession() {
        while (sessionRunning) {
            val line = try {
                // A failed or null poll delivers nothing, and the loop checks sessionRunning
                // again.
                Native.poll()
            } catch (failure: Throwable) {
                Log.e(TAG, "poll failed", failure)
                null
            } ?: continue

            val parsed = Line.of(line)
            when (parsed.kind) {
                // A session that ended stops the pump.
                "refused", "closed", "failed" -> {
                    connected = false
                    sessionRunning = false
                }

                "frame" -> collectPicture()

                "cursor" -> if (Native.cursorIsFresh()) collectCursor()
            }
            // Posted after any picture or cursor post, so on the main thread the image reaches the
            // listener before its line does.
            main.post { deliver(false, parsed) }
        }
    }

    private fun deliver(host: Boolean, line: Line) {
        val who = listener
        if (who == null) {
            held.offer(host, line)
            return
        }
        // Held lines go out first, so the listener sees events in the order they arrived.
        flush()
        emit(who, host, line)
    }

    private fun flush() {
        val who = listener ?: return
        if (held.isEmpty) return
        for (waiting in held.drain()) {
            emit(who, waiting.host, waiting.line)
        }
    }

    private fun emit(who: Listener, host: Boolean, line: Line) {
        if (host) who.onHost(line) else who.onSession(line)
    }

    /* At most one picture is on its way to the main thread at a time. */
    private val frameInFlight = AtomicBoolean(false)

    // The frame buffer the engine copies into, reused while the size stays the same.
    private var picture: ByteBuffer? = null
    private var pictureWidth = 0
    private var pictureHeight = 0

    /* The pointer's own picture, reused while its size stays the same. */
    private var cursor: ByteBuffer? = null
    private var cursorWidth = 0
    private var cursorHeight = 0

    /*
     * Copies the newest picture on the pump's thread and hands it to the main
     * thread. The size comes packed as width in the high and height in the low
     * 32 bits.
     */
    private fun collectPicture() {
        // A frame notice that arrives while a picture still waits for the main thread is skipped.
        // The reused buffer would otherwise be overwritten while it is being drawn.
        if (!frameInFlight.compareAndSet(false, true)) return
        val packed = Native.pictureSize()
        // For example, a packed value of 0x0000078000000438 gives 1920 by 1080.
        val width = (packed ushr 32).toInt()
        val height = (packed and 0xFFFFFFFFL).toInt()
        // Clearing the flag here and after a failed copy lets the next frame be collected.
        if (width <= 0 || height <= 0) {
            frameInFlight.set(false)
            return
        }
        // Four bytes per pixel, so 1920 by 1080 needs 8,294,400 bytes.
        val needed = width * height * 4
        // The buffer is reused only when the size matches exactly. Any new size allocates a fresh
        // direct buffer for the engine to copy into.
        val buffer = picture?.takeIf {
            it.capacity() >= needed && width == pictureWidth && height == pictureHeight
        } ?: ByteBuffer
            .allocateDirect(needed)
            .order(ByteOrder.nativeOrder())
            .also {
                picture = it
                pictureWidth = width
                pictureHeight = height
            }
        if (!Native.copyPicture(buffer, width, height)) {
            frameInFlight.set(false)
            return
        }
        main.post {
            // The listener reads from position zero.
            buffer.rewind()
            listener?.onPicture(width, height, buffer)
            // The flag clears only after onPicture returns, so the next copy starts once drawing
            // has finished.
            frameInFlight.set(false)
        }
    }

    /* Copies the newest cursor shape and hands it to the main thread. */
    private fun collectCursor() {
        val packed = Native.cursorSize()
        val width = (packed ushr 32).toInt()
        val height = (packed and 0xFFFFFFFFL).toInt()
        if (width <= 0 || height <= 0) return
        val needed = width * height * 4
        val buffer = cursor?.takeIf {
            it.capacity() >= needed && width == cursorWidth && height == cursorHeight
        } ?: ByteBuffer
            .allocateDirect(needed)
            .order(ByteOrder.nativeOrder())
            .also {
                cursor = it
                cursorWidth = width
                cursorHeight = height
            }
        // A failed copy posts nothing. Unlike pictures, a cursor has no in-flight guard.
        if (!Native.copyCursor(buffer)) return
        main.post {
            buffer.rewind()
            listener?.onCursorImage(width, height, buffer)
        }
    }

    /** Answers an open that was asking for a password. */
    fun submitPassword(password: String?, remember: Boolean) =
        Native.submitPassword(password.orEmpty(), remember)

    /** Remembers a name and password. Off the caller's thread, then calls [then] on the main one. */
    fun saveSignInOffThread(user: String, password: String, then: (Line) -> Unit) {
        control.execute {
            val answer = Line.of(Native.saveSignIn(user, password))
            main.post { then(answer) }
        }
    }

    /** Whether a sign-in is remembered, off the caller's thread. */
    fun signInStateOffThread(then: (Line) -> Unit) {
        control.execute {
            val answer = Line.of(Native.signInState())
            main.post { then(answer) }
        }
    }

    /** Reads the saved sign-in off the caller's thread. */
    fun signInOffThread(then: (Line) -> Unit) {
        control.execute {
            val answer = Line.of(Native.signIn())
            main.post { then(answer) }
        }
    }

    /** Forgets the saved sign-in off the caller's thread. */
    fun forgetSignInOffThread(then: (Line) -> Unit) {
        control.execute {
            val answer = Line.of(Native.forgetSignIn())
            main.post { then(answer) }
        }
    }

    /** The connection history, at most [limit] lines. */
    fun history(limit: Int = 200): List<Line> =
        Native.history(limit).map { Line.of(it) }

    /** The recent targets, at most [limit] lines. */
    fun recent(limit: Int = 8): List<Line> = Native.recent(limit).map { Line.of(it) }

    /** Forgets what is saved for [short]. */
    fun forgetSaved(short: String): Line = Line.of(Native.forgetSaved(short))

    /** Clears the connection history. */
    fun clearHistory(): Line = Line.of(Native.clearHistory())

    /** Whether this device keeps a history at all. */
    fun keepsHistory(): Boolean = Native.keepsHistory()

    /** Turns keeping the history on or off. */
    fun setKeepHistory(on: Boolean): Line = Line.of(Native.setKeepHistory(on))

    /** Asks the host for access, giving [reason]. */
    fun requestAccess(wantInput: Boolean, reason: String) =
        Native.requestAccess(wantInput, reason)

    /** Sends [text] to the host and returns the engine's answer. */
    fun say(text: String): String = Native.say(text)

    /** Asks the host for a whole frame. */
    fun requestFullFrame() = Native.requestFullFrame()

    /** What the engine knows of the current connection. */
    fun stats(): Line = Line.of(Native.stats())

    /** Tears the whole connection down. Off the caller's thread. */
    fun disconnect() {
        // Cleared at once, before the queued teardown runs. Held lines from the dialling half are
        // dropped.
        connected = false
        held.forget(false)
        // Queued behind any pending connect, then the pump stops before the engine releases and
        // disconnects.
        control.execute {
            stopSessionThread()
            Native.releaseAll()
            Native.disconnect()
        }
    }

    private fun stopSessionThread() {
        // With its pump stopped the session reaches the app no more, so it no longer counts as
        // connected until a new pump starts.
        connected = false
        sessionRunning = false
        // Waits at most one second for the pump to leave its loop.
        sessionThread?.join(1_000)
        sessionThread = null
        // A picture left in flight by the old session must not block the next one.
        frameInFlight.set(false)
    }

    // ---------------------------------------------------------------------
    // The hosting half
    // ---------------------------------------------------------------------

    /** True between the host starting and [hostStop]. */
    @Volatile
    var hosting = false
        private set

    @Volatile
    private var hostRunning = false
    private var hostThread: Thread? = null

    /** Starts hosting. Off the caller's thread, then calls [then] on the main one. */
    fun hostStartOffThread(port: Int, password: String?, then: (Line) -> Unit) {
        control.execute {
            val answer = hostStart(port, password)
            main.post { then(answer) }
        }
    }

    /** Stops hosting. Off the caller's thread. */
    fun hostStopOffThread() = control.execute { hostStop() }

    /**
     * Runs on the caller's thread. hostStartOffThread wraps it for the control thread.
     */
    fun hostStart(port: Int, password: String?): Line {
        // Only one host poller runs at a time.
        stopHostThread()
        val answer = Line.of(Native.hostStart(port, password.orEmpty()))
        if (answer.isError) return answer

        hosting = true
        hostRunning = true
        hostThread = Thread({
            while (hostRunning) {
                val line = try {
                    Native.hostPoll()
                } catch (failure: Throwable) {
                    Log.e(TAG, "hostPoll failed", failure)
                    null
                } ?: continue
                val parsed = Line.of(line)
                // The loop ends once stopped or failed has been posted.
                if (parsed.kind == "stopped" || parsed.kind == "failed") hostRunning = false
                main.post { deliver(true, parsed) }
            }
        }, "brivozo-host").apply {
            isDaemon = true
            start()
        }
        return answer
    }

    /** Allows or refuses the request [request]. */
    fun hostDecide(request: Long, allow: Boolean): Boolean =
        Native.hostDecide(request, allow)

    /** Drops the controller's connection. */
    fun hostDisconnectPeer() = Native.hostDisconnectPeer()

    fun hostStop() {
        // The poller stops before the engine's host does, and hosting becomes false only after
        // both.
        stopHostThread()
        Native.hostStop()
        hosting = false
        held.forget(true)
    }

    private fun stopHostThread() {
        hostRunning = false
        hostThread?.join(1_000)
        hostThread = null
    }

    // ---------------------------------------------------------------------
    // Finding things
    // ---------------------------------------------------------------------

    /*
     * Held between starting and stopping discovery. A multicast receive only
     * works if something on the system is holding the interface open to it, and
     * Android does not open it by default.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    /** Starts finding and, when [announce] is true, being found. */
    fun discoveryStart(context: Context, announce: Boolean): Line {
        // Repeated starts keep the one lock already made.
        if (multicastLock == null) {
            multicastLock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock("brivozo")
                ?.apply {
                    // Not reference counted, so one release frees it however often it was
                    // acquired.
                    setReferenceCounted(false)
                    try {
                        acquire()
                    } catch (failure: SecurityException) {
                        Log.w(TAG, "no multicast lock; only broadcast will be heard", failure)
                    }
                }
        }
        return Line.of(Native.discoveryStart(announce))
    }

    /** Refreshes discovery. */
    fun discoveryRefresh() = Native.discoveryRefresh()

    /** The peers found so far. */
    fun discoveryPeers(): List<Line> = Native.discoveryPeers().map { Line.of(it) }

    /** The configured relays. */
    fun relayList(): List<Line> = Native.relayList().map { Line.of(it) }

    /** Adds a relay. */
    fun relayAdd(address: String): String = Native.relayAdd(address)

    /** Enables, disables or removes a relay. */
    fun relaySet(address: String, enabled: Boolean, remove: Boolean): String =
        Native.relaySet(address, enabled, remove)

    /** Stops discovery and releases the multicast lock. */
    fun discoveryStop() {
        Native.discoveryStop()
        // Acquire may have failed, so only a held lock is released.
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }
}
