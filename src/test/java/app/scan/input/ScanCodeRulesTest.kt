/*
 * Checks PackIdParser and parseCandidate on sample codes.
 */
package app.scan.input

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How scanned codes are read: pack labels and codes that end in a running number. */
class ScanCodeRulesTest {
    /**
     * Mixed case, so the expected value shows that parsePackId returns the guid as scanned.
     */
    private val guid = "123e4567-E89B-12d3-a456-426614174000"

    @Test
    fun packLabels() {
        assertEquals(guid, PackIdParser.parsePackId("pack:$guid"))
        // Spaces and braces around the guid are accepted, even a lone opening brace, but a guid
        // one character short is rejected.
        assertEquals(guid, PackIdParser.parsePackId(" pack: {$guid} "))
        assertEquals(guid, PackIdParser.parsePackId("pack:{$guid"))
        assertNull(PackIdParser.parsePackId("pack:${guid.dropLast(1)}"))
        assertNull(PackIdParser.parsePackId("box:$guid"))
        assertTrue(PackIdParser.hasPackPrefix(" PACK:x"))
        assertFalse(PackIdParser.hasPackPrefix(guid))
    }

    @Test
    fun runningNumbers() {
        // The trailing digits become the number, with leading zeros kept in its text: "001" gives
        // 1.
        assertEquals(Candidate("МР-023/", "001", 1L), parseCandidate("МР-023/001"))
        assertEquals(Candidate("", "0042", 42L), parseCandidate("0042"))
        assertNull(parseCandidate("МР-023/"))
        // Twenty nines exceed what a Long holds, so they give null just like a code with no
        // trailing digits.
        assertNull(parseCandidate("A" + "9".repeat(20)))
    }
}
