/*
 * Plain unit tests, with no Robolectric, of the rules behind provisioning from an admin QR code.
 * ProvisioningDecision.of classifies a new server URL against the saved one. parseAdminQr turns
 * the QR's JSON into an AdminQr or null. resolveCredential decides which credential is kept, and
 * shouldAutoNavigate decides from the decision and a navigation policy whether the app moves on by
 * itself.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.renvotro.tsd.net.AdminQr;
import com.renvotro.tsd.net.ProvisioningController;
import com.renvotro.tsd.net.ProvisioningDecision;
import com.renvotro.tsd.net.ProvisioningNavigationPolicy;

import org.junit.Test;

/** The rules provisioning rests on: which base a QR is for, how it is read, when to navigate. */
public class ProvisioningRulesTest {

    /**
     * Every case parses with a new Gson; a null result means the QR was refused.
     */
    private static AdminQr parse(String raw) {
        return ProvisioningController.Companion.parseAdminQr(new Gson(), raw);
    }

    @Test
    public void decisionComparesTheSavedUrlIgnoringCaseAndSpaces() {
        // A blank saved URL counts as no saved URL, so the decision is FRESH.
        assertEquals(ProvisioningDecision.FRESH, ProvisioningDecision.Companion.of("  ", "http://a/b"));
        // Both sides are trimmed and compared without regard to case, so these name the same base.
        assertEquals(ProvisioningDecision.SAME_BASE, ProvisioningDecision.Companion.of(" HTTP://A/B", "http://a/b "));
        assertEquals(ProvisioningDecision.BASE_CHANGED, ProvisioningDecision.Companion.of("http://a/b", "http://a/c"));
    }

    @Test
    public void adminQrNeedsUrlAndKeyAndReadsThePrintedForm() {
        // Single-quoted JSON is read too, ws_token maps to getWsToken, and a login absent from the
        // QR reads as an empty string rather than null.
        AdminQr qr = parse("{'url':'http://h/b','key':'k','ws_token':'w','proxy':'p','base':'MAIN'}");
        assertEquals("http://h/b", qr.getUrl());
        assertEquals("w", qr.getWsToken());
        assertEquals("", qr.getLogin());
        // A blank key, a missing url, malformed JSON and empty input each give null rather than an
        // exception.
        assertNull(parse("{\"url\":\"http://h/b\",\"key\":\"  \"}"));
        assertNull(parse("{\"key\":\"k\"}"));
        assertNull(parse("{url: broken"));
        assertNull(parse(""));
    }

    @Test
    public void blankCredentialsKeepTheStoredOnesAndOnlyANewBaseNavigatesWhenStaying() {
        // A blank new credential keeps the stored one. A non-blank one is taken as given, with its
        // leading space.
        assertEquals("op", ProvisioningController.Companion.resolveCredential("  ", "op"));
        assertEquals(" new", ProvisioningController.Companion.resolveCredential(" new", "op"));
        ProvisioningNavigationPolicy stay = ProvisioningNavigationPolicy.STAY_ON_SAME_BASE;
        // Under STAY_ON_SAME_BASE only a changed base navigates. A FRESH decision does not
        // navigate even under NAVIGATE_TO_LOGIN.
        assertTrue(ProvisioningController.Companion.shouldAutoNavigate(ProvisioningDecision.BASE_CHANGED, stay));
        assertFalse(ProvisioningController.Companion.shouldAutoNavigate(ProvisioningDecision.SAME_BASE, stay));
        assertFalse(ProvisioningController.Companion.shouldAutoNavigate(
                ProvisioningDecision.FRESH, ProvisioningNavigationPolicy.NAVIGATE_TO_LOGIN));
    }
}
