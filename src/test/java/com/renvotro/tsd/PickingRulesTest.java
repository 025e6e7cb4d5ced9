/*
 * Each test starts on a picking screen opened by PickingJobsTest.openPicking against the stub
 * server, and borrows its constants and its line and editLine helpers. The tests cover the picking
 * rules: series matching and replacement, the per-line quantity limit, refusing to finish an
 * incomplete order, and leaving an order another picker has taken. Results are checked on the
 * server's order lines and in the latest toast.
 */
package com.renvotro.tsd;

import static com.renvotro.tsd.PickingJobsTest.CELL_2;
import static com.renvotro.tsd.PickingJobsTest.GLUE;
import static com.renvotro.tsd.PickingJobsTest.ORDER;
import static com.renvotro.tsd.PickingJobsTest.SWITCH;
import static com.renvotro.tsd.AppFlow.dialog;
import static com.renvotro.tsd.PickingJobsTest.editLine;
import static com.renvotro.tsd.PickingJobsTest.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.renvotro.tsd.stub.OrderSockets;
import com.renvotro.tsd.stub.Seed;
import com.renvotro.tsd.stub.WarehouseServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules picking rests on: series matching, no picking over the limit, no finish with lines left, the order taken away. */
@RunWith(RobolectricTestRunner.class)
public class PickingRulesTest extends ServerTest {

    /**
     * A test may replace this with a reopened screen.
     */
    Activity picking;

    /**
     * This runs before each test, so every test gets a fresh picking screen.
     */
    @Before
    public void openPicking() throws Exception {
        picking = PickingJobsTest.openPicking(server);
    }

    @Test
    public void aSeriesOfTheTaskIsTakenAndAnotherIsChosenFor() {
        // A cell scan comes first; the glue scan then opens the series dialog.
        AppFlow.scan(CELL_2);
        AppFlow.scanToDialog(GLUE);
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000001");
        // The dialog closed by itself, so no choice was asked for.
        assertFalse(dialog().isShowing());

        // KM-2409 is not the task's series: the picker chooses which of the fitting ones it replaces.
        AppFlow.scan(CELL_2);
        AppFlow.scanToDialog(GLUE);
        // This scan leaves the dialog open and turns it into the list of lines to replace.
        AppFlow.scanToDialog("series:e5000000-0000-4000-8000-000000000002");
        ListView options = dialog().getListView();
        // The list must have exactly two choices, and the first starts with the scanned code.
        assertEquals(2, options.getCount());
        assertTrue(options.getAdapter().getItem(0).toString().startsWith("KM-2409"));
        // Picking index 1 targets the second fitting line.
        options.performItemClick(null, 1, 1);
        AppFlow.until(() -> line(server, ORDER, 2).series.equals("e5000000-0000-4000-8000-000000000002"));
        assertEquals(1.0, line(server, ORDER, 2).done, 0.0);
    }

    /**
     * An extra glue line of 2 is added on the server; once the first glue line is filled to 3, the
     * chosen series goes to the second one.
     */
    @Test
    public void aSeriesChosenForTheItemGoesToItsFirstLineWithQuantityLeft() {
        // The new line uses the same product, series and cell as the existing glue line.
        Seed.Line more = new Seed.Line();
        more.nomenclature = "d4000000-0000-4000-8000-000000000002";
        more.series = "e5000000-0000-4000-8000-000000000001";
        more.cell = "f6000000-0000-4000-8000-000000000001";
        more.quantity = 2;
        // The line is added straight to the server's order, so the screen only sees it after a
        // reload.
        server.state().doc("picking_orders", ORDER).lines.add(more);
        picking.finish();
        // The screen is reopened to load the changed order.
        picking = AppFlow.open(picking, picking.getIntent());
        // The cached order shows at once; the server's replaces it.
        AppFlow.until(() -> !((PickingItemsActivity) picking).loading);
        AppFlow.scan(CELL_2);
        AppFlow.scanToDialog(GLUE);
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000001");
        // Row 2 is the first glue line; setting it to 3 fills it.
        editLine(picking, 2, "3");
        AppFlow.until(() -> line(server, ORDER, 2).done == 3 && !((PickingItemsActivity) picking).loading);

        // The first glue line is full: KM-2409 replaces the series of the second.
        AppFlow.scan(CELL_2);
        // A second glue scan and then the other series open the choice list again.
        AppFlow.scanToDialog(GLUE);
        AppFlow.scanToDialog("series:e5000000-0000-4000-8000-000000000002");
        // Option 0 is taken, and it must land on row 3.
        dialog().getListView().performItemClick(null, 0, 0);
        ListView list = picking.findViewById(R.id.listView);
        // Row 3's series changes while row 2 keeps the task's series.
        AppFlow.until(() -> series(list, 3).equals("e5000000-0000-4000-8000-000000000002"));
        assertEquals("e5000000-0000-4000-8000-000000000001", series(list, 2));
    }

    /**
     * This reads the series guid of the adapter row, as the screen shows it.
     */
    private static String series(ListView list, int row) {
        return ((PickingItemsActivity.PickingLine) list.getItemAtPosition(row)).getSeriesGuid();
    }

    /**
     * Entering 12 on a line of 10 is refused with the available amount in the toast; the server
     * ends at 10, and a further scan reports the line as full.
     */
    @Test
    public void aLineTakesNoMoreThanItsQuantity() {
        editLine(picking, 1, "12");
        assertEquals(picking.getString(R.string.err_qty_exceeds_available, "10"), ShadowToast.getTextOfLatestToast());
        // The line ends at 10, the most it can take.
        AppFlow.until(() -> line(server, ORDER, 1).done == 10 && !((PickingItemsActivity) picking).loading);
        AppFlow.scan(CELL_2);
        // A scan on a full line only shows the line-full toast.
        AppFlow.scan(SWITCH);
        AppFlow.until(() -> picking.getString(R.string.picking_line_full, "10").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anOrderWithLinesLeftIsNotFinished() {
        // The other lines keep quantity left, so finishing must be refused.
        editLine(picking, 0, "10");
        View confirm = picking.findViewById(R.id.confirmButton);
        assertFalse(confirm.isEnabled());
        // performClick runs the click listener even on a disabled view, so the refusal toast can
        // be checked.
        confirm.performClick();
        assertEquals(picking.getString(R.string.picking_finish_incomplete), ShadowToast.getTextOfLatestToast());
        // The server still has the order open.
        assertFalse(server.state().doc("picking_orders", ORDER).done);
    }

    /**
     * Once another executor is set on the server, a socket push that changes the totals makes the
     * screen reload and leave with the taken-by-other toast.
     */
    @Test
    public void anOrderTakenByAnotherPickerIsLeft() {
        // The test waits until the screen has opened its "/picking" socket, so the pushes reach
        // it.
        AppFlow.until(() -> !server.sockets().open("/picking").isEmpty());
        // The order is handed to a different executor on the server.
        server.state().doc("picking_orders", ORDER).executor = "b2000000-0000-4000-8000-000000000002";
        // The socket's first frame is a baseline; a later change of the totals makes the screen reload.
        AppFlow.until(() -> {
            // Each round raises done, so each push carries new totals and can trigger a reload.
            line(server, ORDER, 0).done++;
            OrderSockets.push(server, "picking", AppFlow.WAREHOUSE);
            return picking.isFinishing();
        });
        // The screen closed with the taken-by-other message.
        assertEquals(picking.getString(R.string.picking_taken_by_other), ShadowToast.getTextOfLatestToast());
    }
}
