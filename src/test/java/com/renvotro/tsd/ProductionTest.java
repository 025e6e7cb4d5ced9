/*
 * Runs the production screens end to end under Robolectric against the test warehouse server that
 * ServerTest provides as server. Each screen test logs in through AppFlow and chooses the workshop
 * warehouse. It then opens a menu entry and acts by taps, typed entries and scans. AppFlow.until
 * polls until the screen state, a toast or the server's seeded documents and feeders show the
 * expected result. The last test calls the barcode parsing helpers directly, with no screen.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import app.scan.input.CandidatePatternsKt;
import app.scan.input.SessionBarcodes;

import com.renvotro.tsd.stub.Seed;
import com.renvotro.tsd.stub.WarehouseServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Production from the menu of Сидоров Павел (mode "Производство") in Цех сборки: stage output, feeders. */
@RunWith(RobolectricTestRunner.class)
public class ProductionTest extends ServerTest {

    /**
     * Menu screen reached in start. Every test opens its own entry from it, so it must be set
     * before any test body runs.
     */
    private MenuActivity menu;

    @Before
    public void start() throws Exception {
        // Chains three steps: the login screen for this server, login as AppFlow.MASTER, then the
        // choice of AppFlow.WORKSHOP. The cast holds only if that choice lands on the menu.
        menu = (MenuActivity) AppFlow.chooseWarehouse(AppFlow.login(AppFlow.toLogin(server), AppFlow.MASTER), AppFlow.WORKSHOP);
    }

    @Test
    public void stageOutputIsRecorded() {
        ProductionStagesActivity stages = (ProductionStagesActivity) AppFlow.menuEntry(menu, R.id.tab_home, R.string.stages_title);
        ListView list = stages.findViewById(R.id.list);
        // Waits for the list to be filled before the adapter is read; asking an empty adapter for
        // row 0 would fail.
        AppFlow.listLoaded(stages, R.id.list);
        // Автомат 1P 16А: 10 planned, 4 produced; a tap on the produced amount asks what is left (6).
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The click goes to item_actual inside itemContainer of a view freshly built by the
        // adapter, not an attached child, so only the listeners the adapter binds are exercised.
        row.findViewById(R.id.itemContainer).findViewById(R.id.item_actual).performClick();
        // The prefilled amount is what is left to produce: 10 planned minus 4 produced gives 6.
        assertEquals("6", AppFlow.field().getText().toString());
        AppFlow.enter("7");
        // 7 is more than the 6 left, so a toast refuses it and the next entry can still be made.
        assertEquals(stages.getString(R.string.production_invalid_quantity), ShadowToast.getTextOfLatestToast());
        // A comma decimal is accepted: "2,5" counts as 2.5.
        AppFlow.enter("2,5");
        Seed.Line line = server.state().doc("production_stages", "60000000-0000-4000-8000-000000000001").lines.get(0);
        // The server line ends at 6.5, the 4 already produced plus 2.5. It is polled because the
        // save completes asynchronously.
        AppFlow.until(() -> line.done == 6.5);
        // The saved toast carries the document number the server assigned to the output.
        AppFlow.until(() -> stages.getString(R.string.stage_output_saved, "ЭП-000005").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedersTakeReelsAndUnknownFeedersAreRegistered() {
        FeederInstallActivity feeders = (FeederInstallActivity) AppFlow.menuEntry(menu, R.id.tab_home, R.string.feeder_ui_title);
        // The server seeds two feeders; the list is used only after both have arrived.
        AppFlow.until(() -> feeders.getFeeders().size() == 2);

        // An empty feeder, tapped, takes a reel after the confirmation.
        ((ListView) feeders.findViewById(R.id.list)).performItemClick(null, 1, 1);
        // Tapping position 1, the second and empty feeder, moves the screen to waiting for a reel
        // scan.
        AppFlow.until(() -> feeders.getState() == FeederInstallActivity.State.WAIT_REEL);
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000003");
        // A reel scan opens a confirmation dialog; entering null accepts it without typing
        // anything.
        AppFlow.until(() -> AppFlow.dialog() != null && AppFlow.dialog().isShowing());
        AppFlow.enter(null);
        // f002 is the second seeded feeder, the one tapped; its series is polled until the server
        // records the reel.
        Seed.Feeder f002 = server.state().seed.feeders.get(1);
        AppFlow.until(() -> f002.series.equals("e5000000-0000-4000-8000-000000000003"));

        // F001 holds Клей монтажный: a Герметик reel is refused, another Клей series replaces it.
        AppFlow.until(() -> feeders.getState() == FeederInstallActivity.State.WAIT_FEEDER && !feeders.getRequestInFlight());
        // Scans are sent only once the screen is in the expected state with no request in flight,
        // so each scan meets a settled state.
        AppFlow.scan("feeder:F001");
        AppFlow.until(() -> feeders.getState() == FeederInstallActivity.State.WAIT_REEL && !feeders.getRequestInFlight());
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000003");
        // The refusal names the type the feeder already holds first, then the type of the scanned
        // reel.
        AppFlow.until(() -> feeders.getString(R.string.feeder_ui_wrong_reel_type, "Клей монтажный", "Герметик силиконовый")
                .equals(ShadowToast.getTextOfLatestToast()));
        // An unknown series fails while its details are fetched, which gives a different toast
        // from a wrong type.
        AppFlow.scan("series:NO-SUCH-REEL");
        AppFlow.until(() -> feeders.getString(R.string.feeder_ui_reel_details_failed).equals(ShadowToast.getTextOfLatestToast()));
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000002");
        AppFlow.until(() -> AppFlow.dialog() != null && AppFlow.dialog().isShowing());
        AppFlow.enter(null);
        // The replacement reel of the same type is now recorded on the first seeded feeder.
        AppFlow.until(() -> server.state().seed.feeders.get(0).series.equals("e5000000-0000-4000-8000-000000000002"));

        // A scanned feeder that the warehouse lacks shows the server's message in the state view.
        AppFlow.until(() -> feeders.getState() == FeederInstallActivity.State.WAIT_FEEDER && !feeders.getRequestInFlight());
        AppFlow.scan("feeder:F009");
        // The expected text is transfer_send_failed with the server's error code feeder_not_found
        // filled in.
        String unknown = feeders.getString(R.string.transfer_send_failed, "feeder_not_found");
        AppFlow.until(() -> AppFlow.text(feeders, R.id.textInlineMessage).equals(unknown));

        // A feeder typed in that the warehouse lacks is registered; the next code is suggested.
        AppFlow.until(() -> feeders.getState() == FeederInstallActivity.State.WAIT_FEEDER && !feeders.getRequestInFlight());
        // btn_secondary opens manual entry prefilled with the next free code: the seed holds F001
        // and F002, so F003 is suggested.
        feeders.findViewById(R.id.btn_secondary).performClick();
        assertEquals("F003", AppFlow.field().getText().toString());
        AppFlow.enter(null);
        // Confirming registers F003 on the server, giving three feeders, and moves straight to
        // waiting for its reel.
        AppFlow.until(() -> server.state().seed.feeders.size() == 3 && feeders.getState() == FeederInstallActivity.State.WAIT_REEL);
    }

    @Test
    public void feederCodesParse() {
        // The code is trimmed and a "Feeder:" prefix is dropped even with a capital letter and a
        // space after it. A bare code is returned as it is.
        assertEquals("F-7", SessionBarcodes.INSTANCE.extractFeederCode(" Feeder: F-7 "));
        assertEquals("A12", SessionBarcodes.INSTANCE.extractFeederCode("A12"));
        // Another prefix such as series: gives null, and so does the feeder prefix with only
        // spaces after it.
        assertNull(SessionBarcodes.INSTANCE.extractFeederCode("series:A12"));
        assertNull(SessionBarcodes.INSTANCE.extractFeederCode("feeder:  "));
        // parseCandidate keeps the digit part with its leading zeros: "A0099" gives "0099". A code
        // with no digits gives null.
        assertEquals("0099", CandidatePatternsKt.getParseCandidate().invoke("A0099").getDigits());
        assertNull(CandidatePatternsKt.getParseCandidate().invoke("ABC"));
    }
}
