/*
 * Checks how Line splits a tab-separated record into a kind and key=value fields, and how it
 * undoes backslash escapes in a single left-to-right pass.
 */
package com.brivozo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LineTest {
    @Test
    fun parsesKindAndFields() {
        // Only the first '=' splits a field, so detail keeps "a=b". With n given twice, the later
        // value, 8, wins.
        val line = Line.of("error\tdetail=a=b\tnoequals\t=empty\tn=7\tn=8\tflag=1\tnot=true")
        assertTrue(line.isError)
        assertEquals("a=b", line["detail"])
        assertNull(line[""])
        assertEquals(8L, line.number("n"))
        // detail's value is not a number, so the default 5 comes back.
        assertEquals(5L, line.number("detail", 5))
        assertTrue(line.flag("flag"))
        // Only "1" counts as a set flag; "true" does not.
        assertFalse(line.flag("not"))
        assertEquals("fallback", Line.of("x\tempty=").text("empty", "fallback"))
        assertEquals("", Line.of("").kind)
    }

    @Test
    fun unescapesInOnePass() {
        assertEquals("a\tb\nc\rd\\e", Line.unescape("a\\tb\\nc\\rd\\\\e"))
        // The escaped backslash is consumed first, so the n after it stays a plain letter rather
        // than becoming a newline.
        assertEquals("\\n", Line.unescape("\\\\n"))
        // An unknown escape and a trailing lone backslash are kept as written.
        assertEquals("\\q and \\", Line.unescape("\\q and \\"))
        assertEquals("two\tparts", Line.of("chat\ttext=two\\tparts")["text"])
    }
}
