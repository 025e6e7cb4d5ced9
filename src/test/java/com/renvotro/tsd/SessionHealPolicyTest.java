/*
 * Unit checks of SessionHealPolicy's pure decisions, with no Android or server. trigger chooses
 * from credential completeness, a flag, a busy flag and two times; registerOutcome and authOutcome
 * map a status code, a body and a flag to a Decision. credsComplete and modeProductionChanged are
 * checked alongside.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvotro.tsd.net.SessionHealPolicy;
import com.renvotro.tsd.net.SessionHealPolicy.Decision;

import org.junit.Test;

/** When a session is healed, and what each answer of register and auth leads to. */
public class SessionHealPolicyTest {

    private static final SessionHealPolicy P = SessionHealPolicy.INSTANCE;

    @Test
    public void triggerChecksCredentialsFirstThenBusyAndCooldown() {
        // Incomplete credentials give fallback provisioning before busy or time are looked at.
        assertEquals(Decision.FallbackProvisioning.INSTANCE, P.trigger(false, true, true, 100_000, 99_000));
        assertEquals(Decision.NoOpThrottled.INSTANCE, P.trigger(true, true, true, 200_000, 0));
        // 125 000 − 100 000 = 25 000 is still throttled while 30 000 below goes ahead, so the
        // cooldown ends between those two; a current time before the last one is throttled too.
        assertEquals(Decision.NoOpThrottled.INSTANCE, P.trigger(true, true, false, 125_000, 100_000));
        assertEquals(Decision.NoOpThrottled.INSTANCE, P.trigger(true, true, false, 90_000, 100_000));
        assertEquals(Decision.AttemptRegisterThenAuth.INSTANCE, P.trigger(true, true, false, 130_000, 100_000));
        // With the second flag false, only register is attempted.
        assertEquals(Decision.AttemptRegisterOnly.INSTANCE, P.trigger(true, false, false, 130_000, 100_000));
        // Values are trimmed: spaces around the url pass, a login of spaces alone fails.
        assertTrue(P.credsComplete(" http://h ", "k", "id", "login"));
        assertFalse(P.credsComplete("http://h", "k", "id", "  "));
    }

    @Test
    public void registerAndAuthOutcomes() {
        // 200 or 201 with a non-empty body proceeds according to the flag; an empty body keeps
        // state; 403 falls back to provisioning; 500 keeps state.
        assertEquals(Decision.AttemptRegisterThenAuth.INSTANCE, P.registerOutcome(200, "t", true));
        assertEquals(Decision.AttemptRegisterOnly.INSTANCE, P.registerOutcome(201, "t", false));
        assertEquals(Decision.NoOpKeepState.INSTANCE, P.registerOutcome(200, "", true));
        assertEquals(Decision.FallbackProvisioning.INSTANCE, P.registerOutcome(403, "", true));
        assertEquals(Decision.NoOpKeepState.INSTANCE, P.registerOutcome(500, "", true));
        // Auth 200 restores the session, 401 keeps state, and 404 falls back to login.
        assertEquals(Decision.SessionRestored.INSTANCE, P.authOutcome(200, "u"));
        assertEquals(Decision.NoOpKeepState.INSTANCE, P.authOutcome(401, ""));
        assertEquals(Decision.FallbackLogin.INSTANCE, P.authOutcome(404, ""));
        // Modes are compared after trimming, and an empty old mode does not count as a change.
        assertTrue(P.modeProductionChanged("Склад", " Производство "));
        assertFalse(P.modeProductionChanged("", "Склад"));
    }
}
