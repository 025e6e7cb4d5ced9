/*
 * Walks the access screens under Robolectric against the stub server that ServerTest supplies:
 * AppFlow opens screens and feeds scans, AppFlow.until waits for asynchronous replies, and each
 * test then checks the next started activity, toasts, shown texts, stored preferences and which
 * device or user the server maps the stored tokens to.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.prefs.BadgeCounter;
import app.prefs.ProvisionedBase;
import app.prefs.TsdPrefs;
import app.printer.PrinterCompat;

import com.renvotro.tsd.stub.WarehouseServer;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Provisioning, login, warehouse choice, connection settings, provisioned bases and session healing. */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest extends ServerTest {

    private static final String OTHER_USER = "b2000000-0000-4000-8000-000000000002";
    /**
     * A warehouse guid the list leaves out, since only addressed warehouses are shown here.
     */
    private static final String UNADDRESSED = "a1000000-0000-4000-8000-000000000002";

    private final TsdPrefs prefs = new TsdPrefs(RuntimeEnvironment.getApplication());

    /**
     * Only the most recent toast is compared.
     */
    private static void toast(Activity screen, int text) {
        assertEquals(screen.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** The menu once its badge requests are answered, so that none of them meets the tokens that a test renews. */
    private Activity settledMenu() {
        Activity menu = AppFlow.toMenu(server);
        AppFlow.until(() -> !BadgeCounter.INSTANCE.getBurstInFlight());
        return menu;
    }

    /**
     * Class name of the next activity the screen started; an intent with no component makes this
     * throw.
     */
    private static String started(Activity screen) {
        return AppFlow.nextIntent(screen).getComponent().getClassName();
    }

    private static void tap(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // Builds the row through the adapter and clicks it, with the position passed as the id
        // too, so the list's item listener runs as on a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void adminQrRegistersTheDeviceAndOpensLogin() {
        Activity provisioning = AppFlow.launch();
        // A login QR is the wrong kind here, and an admin QR with broken JSON is invalid.
        AppFlow.scan("login:" + AppFlow.USER);
        toast(provisioning, R.string.provisioning_wrong_qr);
        AppFlow.scan("admin:{\"url\": broken");
        toast(provisioning, R.string.provisioning_invalid_qr);
        // A well-formed QR with a replaced key reaches the server, whose invalid_provisioning_key
        // comes back as on-screen text, so the test waits for it.
        AppFlow.scan(server.adminQr().replace("tsd-admin-key-1", "old-key"));
        AppFlow.until(() -> AppStart.texts(provisioning).contains(
                provisioning.getString(R.string.provisioning_error, "invalid_provisioning_key")));
        AppFlow.scan(server.adminQr());
        assertEquals(LoginActivity.class.getName(), started(provisioning));
        // The stored device token must map on the server to the stored device id; the base id is
        // main and the first provisioned base is this server.
        assertEquals(prefs.getDeviceId(), server.state().deviceForToken(prefs.getDecryptedPref("device_token")));
        assertEquals("main", prefs.getWsBaseId());
        assertEquals(server.url(), PrinterCompat.loadProvisionedBases(prefs).get(0).getUrl());
    }

    @Test
    public void loginScanOfTheTappedUserStoresTheSessionAndOpensWarehouses() {
        Activity login = AppFlow.toLogin(server);
        AppFlow.listLoaded(login, R.id.list);
        // An unknown user's QR goes to the server, which answers user_not_found.
        AppFlow.scan("login:b2000000-0000-4000-8000-000000000009");
        AppFlow.until(() -> AppStart.texts(login).contains(login.getString(R.string.login_error, "user_not_found")));
        tap(login, R.id.list, 0);
        assertTrue(AppStart.texts(login).contains(login.getString(R.string.login_scan_qr, "Иванов Сергей")));
        // Once a user is tapped, another user's QR and a warehouse QR are both refused.
        AppFlow.scan("login:" + OTHER_USER);
        toast(login, R.string.login_qr_mismatch);
        AppFlow.scan("store:" + AppFlow.WAREHOUSE);
        toast(login, R.string.login_wrong_qr);
        // The upper-cased guid still logs in, so the match with the tapped user ignores case.
        AppFlow.scan("login:" + AppFlow.USER.toUpperCase());
        assertEquals(WarehouseActivity.class.getName(), started(login));
        // The stored user token belongs to this user on the server, and the role and mode are
        // stored as well.
        assertEquals(AppFlow.USER, server.state().userForToken(prefs.getDecryptedPref("user_token")).user.guid);
        assertEquals(AppFlow.USER, prefs.getUserGuid());
        assertEquals("Кладовщик", prefs.getUserRole());
        assertEquals("Склад", prefs.getTsdMode());
    }

    @Test
    public void loginWithoutConnectionOpensConnectionSettings() throws IOException {
        Activity provisioning = AppFlow.launch();
        AppFlow.scan(server.adminQr());
        Intent login = AppFlow.nextIntent(provisioning);
        // Stopping the server after provisioning but before login opens makes login's first
        // request fail, which sends it to connection settings with the no-connection text.
        server.shutdown();
        Activity screen = AppFlow.open(provisioning, login);
        assertEquals(ConnectionSettingsActivity.class.getName(), started(screen));
        assertTrue(AppStart.texts(screen).contains(screen.getString(R.string.login_no_connection)));
    }

    @Test
    public void warehouseTapStoresTheWarehouseAndOpensTheMenu() {
        Activity warehouses = AppFlow.login(AppFlow.toLogin(server), AppFlow.USER);
        AppFlow.listLoaded(warehouses, R.id.listView);
        // Outside production only addressed warehouses are listed.
        assertEquals(1, ((ListView) warehouses.findViewById(R.id.listView)).getAdapter().getCount());
        // The unaddressed warehouse's QR is reported unknown, as the list omits it.
        AppFlow.scan("store:" + UNADDRESSED);
        toast(warehouses, R.string.warehouse_qr_unknown);
        // Tapping the single row stores its name and the addressed flag, then opens the menu.
        tap(warehouses, R.id.listView, 0);
        assertEquals(MenuActivity.class.getName(), started(warehouses));
        assertEquals("Основной склад", prefs.getWarehouseName());
        assertTrue(prefs.isWarehouseAddressed());
    }

    @Test
    public void connectionSettingsTestTheServerAndSaveAreasProxyAndBase() {
        Activity settings = AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_profile, R.string.connection_settings_title);
        LinearLayout areas = settings.findViewById(R.id.areasContainer);
        // Waits for three area rows; clicking the second is why its guid alone is stored after
        // saving.
        AppFlow.until(() -> areas.getChildCount() == 3);
        areas.getChildAt(1).performClick();
        // A server that does not answer: the error shows and the saved address stays.
        EditText url = settings.findViewById(R.id.serverUrlInput);
        // Nothing answers on port 1 of the loopback address.
        url.setText("http://127.0.0.1:1");
        settings.findViewById(R.id.testButton).performClick();
        // The check is over once the test button is enabled again.
        AppFlow.until(() -> settings.findViewById(R.id.testButton).isEnabled());
        // Formatting the error with an empty argument gives its fixed prefix, which a shown text
        // must start with.
        String error = settings.getString(R.string.conn_settings_error, "");
        assertTrue(AppStart.texts(settings).stream().anyMatch(t -> t.startsWith(error)));
        // A failed check leaves the saved address unchanged.
        assertEquals(server.url(), prefs.getServerUrl());
        url.setText(server.url());
        settings.findViewById(R.id.testButton).performClick();
        AppFlow.until(() -> AppStart.texts(settings).contains(settings.getString(R.string.conn_settings_ok)));
        ((EditText) settings.findViewById(R.id.wsProxyUrlInput)).setText("http://127.0.0.1:1/proxy ");
        ((EditText) settings.findViewById(R.id.wsBaseIdInput)).setText(" Reserve ");
        settings.findViewById(R.id.saveButton).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(List.of("c3000000-0000-4000-8000-000000000002"), prefs.getStorageAreaGuids());
        assertEquals("http://127.0.0.1:1/proxy", prefs.getWsProxyUrl());
        assertEquals("reserve", prefs.getWsBaseId());
    }

    @Test
    public void rejectedDeviceProvisionsAnotherBaseWhichWipesTheOldAndIsMarkedCurrent() throws IOException {
        Activity menu = settledMenu();
        // Unlike the 401 test, the key is rotated as well, and the login entry ends on
        // provisioning with the re-register message instead of healing.
        server.state().seed.provisioning.key = "rotated";
        server.state().registerDevice(prefs.getDeviceId());
        Activity provisioning = AppFlow.next(AppFlow.menuEntry(menu, R.id.tab_profile, R.string.menu_login));
        assertEquals(ProvisioningActivity.class, provisioning.getClass());
        assertTrue(AppStart.texts(provisioning).contains(provisioning.getString(R.string.msg_device_reregister_required)));
        // A second stub server acts as the other base and is shut down in finally whatever
        // happens.
        WarehouseServer other = WarehouseServer.start(0);
        try {
            AppFlow.scan(other.adminQr());
            Intent login = AppFlow.nextIntent(provisioning);
            // Provisioning the new base clears the chosen warehouse and the cached users before
            // anyone logs in.
            assertEquals("", prefs.getWarehouseGuid());
            assertFalse(prefs.getPrefs().contains("users_cache"));
            menu = AppFlow.chooseWarehouse(AppFlow.login(AppFlow.open(provisioning, login), AppFlow.USER), AppFlow.WAREHOUSE);
            Activity bases = AppFlow.menuEntry(menu, R.id.tab_profile, R.string.provisioned_bases_title);
            ListView list = bases.findViewById(R.id.list);
            assertEquals(2, list.getAdapter().getCount());
            for (int i = 0; i < 2; i++) {
                View row = list.getAdapter().getView(i, null, list);
                // The current badge shows only on the row whose URL is the new server's.
                boolean current = ((ProvisionedBase) list.getAdapter().getItem(i)).getUrl().equals(other.url());
                assertEquals(current, row.findViewById(R.id.currentBadge).getVisibility() == View.VISIBLE);
            }
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void a401OnUsersHealsTheSessionAndOneElsewhereLogsTheUserOut() {
        Activity menu = settledMenu();
        String userToken = prefs.getDecryptedPref("user_token");
        // Re-registering the device on the server makes the app's requests fail with 401; the app
        // then holds a new device token and a new user token for the same user, and the screen
        // from the login entry goes on to MainActivity.
        server.state().registerDevice(prefs.getDeviceId());
        Activity login = AppFlow.menuEntry(menu, R.id.tab_profile, R.string.menu_login);
        assertEquals(MainActivity.class.getName(), started(login));
        assertEquals(prefs.getDeviceId(), server.state().deviceForToken(prefs.getDecryptedPref("device_token")));
        assertNotEquals(userToken, prefs.getDecryptedPref("user_token"));
        assertEquals(AppFlow.USER, server.state().userForToken(prefs.getDecryptedPref("user_token")).user.guid);

        // The user now logs in again on the server; after this the app does not heal but logs out:
        // the warehouse entry starts LoginActivity and isLoggedIn is false.
        server.state().login(prefs.getDeviceId(), server.state().user(AppFlow.USER));
        Activity warehouses = AppFlow.menuEntry(menu, R.id.tab_profile, R.string.menu_warehouse);
        assertEquals(LoginActivity.class.getName(), started(warehouses));
        assertFalse(prefs.isLoggedIn());
    }
}
