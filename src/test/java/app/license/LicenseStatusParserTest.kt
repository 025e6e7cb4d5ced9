/*
 * Feeds parseStatus a status code and a body, and checks the resulting word.
 */
package app.license

import org.junit.Assert.assertEquals
import org.junit.Test

/** How the licence server's status answer maps to the refresh outcome's input. */
class LicenseStatusParserTest {
    @Test
    fun statusAnswers() {
        // A 403 outranks the body: even an active state gives access_denied.
        assertEquals("access_denied", LicenseStatusParser.parseStatus(403, "{\"state\":\"active\"}"))
        // Other keys before state and spaces around the colon are allowed.
        assertEquals("active", LicenseStatusParser.parseStatus(200, "{\"x\":1, \"state\" : \"active\"}"))
        // With the key given twice, the first value decides.
        assertEquals("revoked", LicenseStatusParser.parseStatus(200, "{\"state\":\"revoked\",\"state\":\"active\"}"))
        // Suspended, a missing body and a 500 carrying a known state all give unavailable.
        assertEquals("unavailable", LicenseStatusParser.parseStatus(200, "{\"state\":\"suspended\"}"))
        assertEquals("unavailable", LicenseStatusParser.parseStatus(200, null))
        assertEquals("unavailable", LicenseStatusParser.parseStatus(500, "{\"state\":\"expired\"}"))
    }

}
