/*
 * Robolectric tests for MenuActivity, opened afresh through AppFlow.toMenu before every test. They
 * cover tab selection, the entries each tab lists, the screens those entries start, badge counts
 * fed by the test server, and the settings toggles and exit path. They also cover the proxy
 * sockets the menu keeps open per warehouse and their reconnection delays. Server-side changes are
 * made through server.state() and announced by broadcasting a frame on a socket path, after which
 * AppFlow.until polls for the menu to react. Tests that start a new MenuActivity partway through
 * reassign the menu field, so later lookups use the new screen.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.renvotro.tsd.stub.ProxySockets;
import com.renvotro.tsd.stub.WarehouseServer;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends ServerTest {

    /**
     * The screen under test; replaced whenever a test starts a new menu.
     */
    private MenuActivity menu;

    @Before
    public void openMenu() throws Exception {
        menu = (MenuActivity) AppFlow.toMenu(server);
    }

    /**
     * Looks up the entry with the given title in the current menu; calls that ignore the result
     * serve as checks that the entry is listed.
     */
    private View row(int title) {
        return AppFlow.entry(menu, title);
    }

    @Test
    public void tilesShowSectionsAndEntriesStartTheirScreens() {
        menu.findViewById(R.id.tab_scan).performClick();
        assertTrue(menu.findViewById(R.id.tab_scan).isSelected());
        row(R.string.assembly_orders_title).performClick();
        // The started intent carries the id of the tab that was active in its active_tab extra.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(AssemblyOrdersActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(R.id.tab_scan, started.getIntExtra("active_tab", -1));

        // A screen that sends the user back names the section: cell transfer's is the warehouse section.
        menu = (MenuActivity) AppStart.start(new Intent(menu, MenuActivity.class).putExtra("section", R.id.sectionCellTransfer));
        // The section extra picks the tab: the cell-transfer section selects the home tab.
        assertTrue(menu.findViewById(R.id.tab_home).isSelected());
        row(R.string.menu_move_cells_flow).performClick();
        assertEquals(CellTransferActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entriesFollowTheWarehouseAddressingAndTheProductionMode() {
        menu.findViewById(R.id.tab_receiving).performClick();
        row(R.string.placement_orders_title);
        // apply() updates the in-memory values at once, so the next tab click already sees an
        // unaddressed warehouse in production mode. Receiving then lists a single entry, and home
        // gains the stages and feeder entries.
        menu.getPrefs().getPrefs().edit().putBoolean("warehouse_addressed", false).putString("tsd_mode", "Производство").apply();
        menu.findViewById(R.id.tab_receiving).performClick();
        assertEquals(1, ((android.view.ViewGroup) menu.findViewById(R.id.menuEntries)).getChildCount());
        menu.findViewById(R.id.tab_home).performClick();
        row(R.string.stages_title);
        row(R.string.feeder_ui_title);
    }

    @Test
    public void badgesCountOpenDocumentsAndFollowUpdateFrames() {
        // Основной склад for Иванов: purchase orders 1 and 4 (free), placement orders 1 and 2.
        TextView receipt = menu.findViewById(R.id.one);
        // Receipt badge 4 is two free purchase orders plus two placement orders, while the receipt
        // entry on the receiving tab shows only its own 2.
        AppFlow.until(() -> "4".contentEquals(receipt.getText()) && receipt.getVisibility() == View.VISIBLE);
        // Shipment: the picking order open to Иванов; warehouse: the inventory document of Основной склад.
        assertEquals("1", ((TextView) menu.findViewById(R.id.settings)).getText().toString());
        assertEquals("1", ((TextView) menu.findViewById(R.id.more)).getText().toString());
        menu.findViewById(R.id.tab_receiving).performClick();
        assertEquals(menu.getString(R.string.screen_receipt_orders) + "  (2)",
                ((TextView) row(R.string.screen_receipt_orders)).getText().toString());

        // Waits for the receipt socket to be open before broadcasting, since a frame sent earlier
        // would reach no client.
        AppFlow.until(() -> !server.sockets().open("/receipt").isEmpty());
        // Marking one purchase order done and sending receipt_update makes the menu recount: the
        // badge drops to 3 and the entry to 1.
        server.state().doc("purchase_orders", "10000000-0000-4000-8000-000000000001").done = true;
        server.sockets().broadcast("/receipt", AppFlow.WAREHOUSE, ProxySockets.frame("receipt_update"));
        AppFlow.until(() -> "3".contentEquals(receipt.getText()));
        assertEquals(menu.getString(R.string.screen_receipt_orders) + "  (1)",
                ((TextView) row(R.string.screen_receipt_orders)).getText().toString());
    }

    @Test
    public void aWarehouseScannedInTheMenuTakesTheSocketsAlong() {
        // Exactly one receipt socket is open for the starting warehouse before the scan.
        AppFlow.until(() -> server.sockets().open("/receipt").size() == 1);
        // A store: code scanned in the menu switches the current warehouse, which a toast
        // confirms.
        AppFlow.scan("store:" + TransferJobsTest.SHOP);
        AppFlow.toast("Склад: Магазин на Садовой");
        // The receipt socket closes and opens again, after its 2 s, for the shop.
        AppFlow.until(() -> Long.valueOf(4_000L).equals(menu.getDebounceDelays().get("receipt")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Afterwards there is again exactly one receipt socket, now with the shop's guid as its
        // warehouse parameter.
        AppFlow.until(() -> server.sockets().open("/receipt").size() == 1
                && TransferJobsTest.SHOP.equals(server.sockets().open("/receipt").get(0).param("warehouse")));
        // The shop's one open receipt (ВК-000015) is counted; once it is done, the shop's frame clears the badge.
        TextView receipt = menu.findViewById(R.id.one);
        AppFlow.until(() -> "1".contentEquals(receipt.getText()) && receipt.getVisibility() == View.VISIBLE);
        // Once the shop's receipt is done and the frame is broadcast to the shop's warehouse, the
        // count falls to zero and the badge is no longer visible.
        server.state().doc("purchase_orders", "10000000-0000-4000-8000-000000000003").done = true;
        server.sockets().broadcast("/receipt", TransferJobsTest.SHOP, ProxySockets.frame("receipt_update"));
        AppFlow.until(() -> receipt.getVisibility() != View.VISIBLE);
    }

    @Test
    public void socketsOpenOnTheProxyPathsAndRetryWithGrowingDelay() {
        // Each of the five proxy paths has one socket carrying the current warehouse as its
        // parameter.
        for (String path : new String[] {"/receipt", "/placement", "/picking", "/inventory", "/orders"}) {
            AppFlow.until(() -> server.sockets().open(path).size() == 1);
            assertEquals(AppFlow.WAREHOUSE, server.sockets().open(path).get(0).param("warehouse"));
        }
        // A menu opened again while the proxy refuses /inventory retries after 2 s, then 4 s, until it opens.
        server.sockets().refuse("/inventory", true);
        menu = (MenuActivity) AppStart.start(new Intent(menu, MenuActivity.class));
        // The delays double per failed attempt: 2 s is used and 4 s stored, and after idling 2 s,
        // 4 s is used and 8 s stored. Idling 4 s after the refusal is lifted lets the next attempt
        // open, which resets the delay to 2 s.
        AppFlow.until(() -> Long.valueOf(4_000L).equals(menu.getDebounceDelays().get("inventory")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppFlow.until(() -> Long.valueOf(8_000L).equals(menu.getDebounceDelays().get("inventory")));
        server.sockets().refuse("/inventory", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppFlow.until(() -> server.sockets().open("/inventory").size() == 2);
        // A socket that opens starts again from 2 s.
        assertEquals(2_000L, (long) menu.getDebounceDelays().get("inventory"));
    }

    @Test
    public void settingsTogglesPersistAndExitAsksFirst() {
        SharedPreferences prefs = menu.getPrefs().getPrefs();
        menu.findViewById(R.id.tab_profile).performClick();
        // Each toggle flips a stored boolean; reading with a default of true shows that false was
        // actually written.
        row(R.string.menu_beep).performClick();
        row(R.string.menu_ask_copies).performClick();
        assertFalse(prefs.getBoolean("beep_on_scan", true));
        assertFalse(prefs.getBoolean("ask_copies_before_print", true));
        assertFalse(((android.widget.CheckBox) row(R.string.menu_ask_copies)).isChecked());
        // The shortcut entry pins exactly one shortcut through ShortcutManager.
        row(R.string.menu_desktop_shortcut).performClick();
        assertEquals(1, menu.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        row(R.string.exit_title).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(menu.isFinishing());
        // A SecurityManager whose checkExit throws turns System.exit into a catchable exception,
        // while its empty checkPermission allows everything else; the previous manager is restored
        // in finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // Confirming the dialog must end in exit, which throws here. Reaching the
            // AssertionError means exit was never called; in the catch, the menu must be finishing
            // and the process marked as killed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException expected) {
            assertTrue(menu.isFinishing());
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            System.setSecurityManager(previous);
        }
        // The dark theme toggle stores true and sets the default night mode to yes; setting it
        // back to no keeps this static mode out of other tests.
        row(R.string.menu_dark_theme).performClick();
        assertTrue(prefs.getBoolean("dark_theme", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
