package com.brivozo.app

import kotlin.collections.ArrayDeque

/**
 * The session lines worth keeping until someone is listening, bounded so
 * that the oldest are dropped first.
 */
class HeldLines(private val limit: Int = LIMIT) {
    /** A held line and which side of the screen it was addressed to. */
    class Held(val host: Boolean, val line: Line)

    /**
     * Oldest at the front, newest at the back; offer trims from the front and drain returns front
     * to back.
     */
    private val waiting = ArrayDeque<Held>()

    val size: Int get() = waiting.size

    val isEmpty: Boolean get() = waiting.isEmpty()

    /** False when the line is not worth keeping, so callers can leave other storage alone. */
    fun offer(host: Boolean, line: Line): Boolean {
        // Returns before touching the queue, so lines that are not held never push older held
        // lines out.
        if (!worthHolding(line.kind)) return false
        // Makes room before adding, so the store never exceeds limit: with 128 held, one more
        // drops the oldest and the count stays 128.
        while (waiting.size >= limit) waiting.removeFirst()
        waiting.addLast(Held(host, line))
        return true
    }

    /** Every held line, oldest first, and leaves the store empty. */
    fun drain(): List<Held> {
        if (waiting.isEmpty()) return emptyList()
        // Copied before clearing so the returned list keeps the lines.
        val taken = waiting.toList()
        waiting.clear()
        return taken
    }

    /** Forget the held lines of one side. */
    fun forget(host: Boolean) {
        // Keeps the other side's lines in their original order.
        waiting.removeAll { it.host == host }
    }

    companion object {
        /** Beyond this many held lines the oldest is dropped. */
        const val LIMIT = 128

        /** Cursor, frame and file progress lines are not held. */
        fun worthHolding(kind: String): Boolean = when (kind) {
            "cursor", "frame", "file_progress" -> false
            else -> true
        }
    }
}
