/*
 * Checks the coordinate text rules in Prefs: parsing, plain printing, and splitting a pasted pair.
 */
package ru.talralia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PrefsTest {
    @Test
    fun parseTakesSignedDecimalsOnly() {
        assertEquals(-33.5, Prefs.parse(" -33.5 ")!!, 0.0)
        assertNull(Prefs.parse(""))
        assertNull(Prefs.parse("12abc"))
        assertNull(Prefs.parse("NaN"))
    }

    @Test
    fun plainHasNoExponentNorTrailingZeros() {
        assertEquals("55.75", Prefs.plain(55.750000))
        assertEquals("-0.5", Prefs.plain(-0.5))
        assertEquals("0", Prefs.plain(0.0))
        // Plain digits, where Double.toString would give an exponent.
        assertEquals("0.0000001", Prefs.plain(1e-7))
    }

    @Test
    fun splitPairTakesTwoNumbersOnly() {
        assertEquals("55.75" to "-37.62", Prefs.splitPair("55.75, -37.62"))
        assertEquals("55.75" to "37.62", Prefs.splitPair("55.75 37.62"))
        assertNull(Prefs.splitPair("55.75"))
        // A comma must be followed by a second number.
        assertNull(Prefs.splitPair("55.75,"))
        assertNull(Prefs.splitPair("lat 55.75, lng 37.62"))
    }
}
