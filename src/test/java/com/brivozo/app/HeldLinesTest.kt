/*
 * Checks HeldLines with a bound of 3. Of the five chats, only 3, 4 and 5 are expected to remain,
 * and the extra "frame" offer is expected to return false without being held. After forget(true)
 * removes the even chat flagged true, drain should give "3" then "5" and leave the list empty.
 */
package com.brivozo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HeldLinesTest {
    @Test
    fun dropsTheOldestBeyondTheBoundAndKeepsOrder() {
        val held = HeldLines(3)
        for (i in 1..5) held.offer(i % 2 == 0, Line.of("chat\ttext=$i"))
        assertFalse(held.offer(false, Line.of("frame")))
        assertEquals(3, held.size)
        held.forget(true)
        assertEquals(listOf("3", "5"), held.drain().map { it.line.text("text") })
        assertTrue(held.isEmpty)
    }
}
