/*
 * Robolectric tests for the licence gate. Each test drives the app through AppFlow against the
 * server inherited from ServerTest, whose address reaches the app through the tsd.service.origin
 * system property. It then checks what the licence screen shows, which licence requests reached
 * the server and what was left in the TsdPrefs preferences. Stored licence state is seeded
 * straight into those preferences, so the gate and PrintErrorDialog.currentState read it on their
 * next call. The last two tests call the state and status parsers directly, without opening
 * screens.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import app.license.Blocked;
import app.license.LicenseStatusParser;
import app.prefs.TsdPrefs;
import app.printer.PrintErrorDialog;

import com.renvotro.tsd.license.LicenseActivity;
import com.renvotro.tsd.stub.WarehouseServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence gate, its screen and the licence server (the stand-in always refuses). */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest extends ServerTest {
    /**
     * Milliseconds in one day, used to place the seeded refresh and expiry times relative to the
     * current clock.
     */
    private static final long DAY = 86_400_000L;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every screen launched in the test reaches this test's server;
     * activationIsRefusedAndTheGateStaysShut overrides the value for one attempt and then restores
     * it.
     */
    @Before
    public void start() throws IOException {
        System.setProperty("tsd.service.origin", server.url());
    }

    /**
     * Clears the property so the address of a server that is gone does not carry over into later
     * test classes.
     */
    @After
    public void stop() throws IOException {
        System.clearProperty("tsd.service.origin");
    }

    /**
     * Builds a new TsdPrefs wrapper on every call; the tests seed and read the app's licence keys
     * through it.
     */
    private SharedPreferences prefs() {
        return new TsdPrefs(app).getPrefs();
    }

    /** A licence the server once issued whose refresh and grace days have run out: it does not pass the gate. */
    private void storeLapsedLicense() {
        // The seeded licence expires 90 days from now, but its refresh was due 10 days ago with 3
        // grace days, so the grace ran out 7 days ago; currentState reports this as Blocked(5).
        long now = System.currentTimeMillis();
        // commit() writes synchronously, so the values are stored before the gate or currentState
        // reads them.
        prefs().edit().putString("license_key", "KEY-1").putString("license_activation_code_plain", "ACME")
                .putString("license_file_plain", "{\"license_key\":\"KEY-1\",\"company\":\"ACME\",\"expires_at_ms\":"
                        + (now + 90 * DAY) + ",\"refresh_after_ms\":" + (now - 10 * DAY) + ",\"grace_days\":3}")
                .commit();
    }

    /** Launcher on a provisioned device: the gate sends it to the licence screen. */
    private LicenseActivity gate() {
        // The assertion message is the toString of whatever screen actually opened, which names
        // the wrong screen when the gate does not intercept.
        Activity screen = AppFlow.launch();
        assertTrue(screen.toString(), screen instanceof LicenseActivity);
        return (LicenseActivity) screen;
    }

    /**
     * Polls with AppFlow.until until some text on the screen contains the fragment, which gives
     * asynchronous server answers time to arrive.
     */
    private void shows(Activity screen, String text) {
        AppFlow.until(() -> AppStart.texts(screen).stream().anyMatch(t -> t.contains(text)));
    }

    @Test
    public void licenceScreenAsksForTheLicence() {
        AppFlow.toLogin(server);
        LicenseActivity screen = gate();
        shows(screen, app.getString(R.string.license_enter_prompt));
        // Tapping activate with both fields empty shows the fill-fields message and sends nothing,
        // which the empty request list confirms.
        screen.findViewById(R.id.btn_activate).performClick();
        shows(screen, app.getString(R.string.license_fill_fields));
        assertTrue(server.state().licenseRequests.isEmpty());
    }

    @Test
    public void activationIsRefusedAndTheGateStaysShut() {
        AppFlow.toLogin(server);
        LicenseActivity screen = gate();
        ((EditText) screen.findViewById(R.id.et_license_key)).setText(" key-7 ");
        ((EditText) screen.findViewById(R.id.et_company)).setText("acme");
        // No answer from the licence server: the network message.
        System.setProperty("tsd.service.origin", "http://127.0.0.1:1");
        // Port 1 on loopback is expected to refuse the connection, so this first attempt fails
        // with the network message rather than with a server answer.
        screen.findViewById(R.id.btn_activate).performClick();
        shows(screen, app.getString(R.string.license_activation_failed, app.getString(R.string.license_err_network)));
        // With the test server restored, the second attempt reaches it and is refused with the
        // unknown-error message.
        System.setProperty("tsd.service.origin", server.url());
        screen.findViewById(R.id.btn_activate).performClick();
        shows(screen, app.getString(R.string.license_activation_failed, app.getString(R.string.license_err_unknown)));
        // The request carries the inputs trimmed and upper-cased: " key-7 " is sent as KEY-7, and
        // the company field is sent upper-cased as the activation_code.
        assertEquals("KEY-7", server.state().licenseRequests.get(0).get("license_key").getAsString());
        assertEquals("ACME", server.state().licenseRequests.get(0).get("activation_code").getAsString());
        // A refused activation stores neither the key nor a licence file, and a new launch still
        // lands on the gate.
        assertFalse(prefs().contains("license_key"));
        assertFalse(prefs().contains("license_file_plain"));
        gate();
    }

    @Test
    public void deactivationFromTheMenuIsRefused() {
        // The menu is reached first and the lapsed licence is stored afterwards, so the licence
        // entry opens the screen in its grace-blocked state.
        Activity menu = AppFlow.toMenu(server);
        storeLapsedLicense();
        LicenseActivity screen = (LicenseActivity) AppFlow.menuEntry(menu, R.id.tab_profile, R.string.menu_license);
        shows(screen, app.getString(R.string.license_blocked_grace));
        // The secondary button deactivates; the not-activated refusal appears in the failure
        // message, and the stored key is kept.
        screen.findViewById(R.id.btn_secondary).performClick();
        shows(screen, app.getString(R.string.license_deactivate_failed, app.getString(R.string.license_err_not_activated)));
        assertEquals("KEY-1", prefs().getString("license_key", ""));
    }

    @Test
    public void backgroundRefreshStoresPendingThenTerminalState() {
        AppFlow.toLogin(server);
        storeLapsedLicense();
        // Blocked(5) is what the lapsed licence gives before any request is made.
        assertEquals(new Blocked(5), PrintErrorDialog.currentState(app));
        // Status "not_activated" marks a refresh as pending...
        gate();
        // First start: the status answer sets the pending-refresh flag.
        AppFlow.until(() -> prefs().getBoolean("license_pending_refresh", false));
        // ...which the next start runs as an activation; "unknown_license" is a terminal refusal.
        gate();
        // Second start: the pending refresh runs as an activation whose refusal writes a terminal
        // record. That makes two licence requests in all and gives Blocked(4), which the gate
        // shows as the credentials message.
        AppFlow.until(() -> !prefs().getString("license_terminal_json", "").isEmpty());
        assertEquals(2, server.state().licenseRequests.size());
        assertEquals(new Blocked(4), PrintErrorDialog.currentState(app));
        shows(gate(), app.getString(R.string.license_blocked_credentials));
    }

    @Test
    public void storedStateBlocksWithItsReason() {
        // With nothing stored, and with a licence file that is not JSON, the state is Blocked(1);
        // reasonMessage(1) is the enter prompt.
        assertEquals(new Blocked(1), PrintErrorDialog.currentState(app));
        prefs().edit().putString("license_file_plain", "not json").commit();
        assertEquals(new Blocked(1), PrintErrorDialog.currentState(app));
        // A parsed licence whose expiry and refresh times lie 1 ms after the epoch gives
        // Blocked(2).
        prefs().edit().putString("license_file_plain", "{\"license_key\":\"K\",\"expires_at_ms\":1,\"refresh_after_ms\":1}").commit();
        assertEquals(new Blocked(2), PrintErrorDialog.currentState(app));
        // A terminal record takes precedence over the stored licence file: with the same file in
        // place, revoked gives 3 and credentials gives 4, not the file's 2.
        String[][] terminal = {{"expired", "2"}, {"revoked", "3"}, {"credentials", "4"}};
        for (String[] t : terminal) {
            prefs().edit().putString("license_terminal_json", "{\"reason\":\"" + t[0] + "\",\"atMs\":1}").commit();
            assertEquals(new Blocked(Integer.parseInt(t[1])), PrintErrorDialog.currentState(app));
        }
        assertEquals(R.string.license_blocked_revoked, LicenseActivity.Companion.reasonMessage(3));
        assertEquals(R.string.license_enter_prompt, LicenseActivity.Companion.reasonMessage(1));
        // A licence JSON without license_key parses to null.
        assertNull(PrintErrorDialog.parseLicense("{\"company\":\"ACME\"}"));
    }

    @Test
    public void statusAnswersMapToStates() {
        LicenseStatusParser p = LicenseStatusParser.INSTANCE;
        // The HTTP code decides first: 403 is access_denied and 500 is unavailable, whatever the
        // state. With 200, the first state field wins, while an unknown state or a null body gives
        // unavailable.
        assertEquals("access_denied", p.parseStatus(403, "{\"state\":\"active\"}"));
        assertEquals("revoked", p.parseStatus(200, "{\"id\":1, \"state\" : \"revoked\", \"state\":\"active\"}"));
        assertEquals("not_activated", p.parseStatus(200, "{\"state\":\"not_activated\"}"));
        assertEquals("unavailable", p.parseStatus(200, "{\"state\":\"paused\"}"));
        assertEquals("unavailable", p.parseStatus(200, null));
        assertEquals("unavailable", p.parseStatus(500, "{\"state\":\"expired\"}"));
    }
}
