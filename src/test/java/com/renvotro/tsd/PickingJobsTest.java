/*
 * Drives the shipment screens end to end against the warehouse server stub inherited from
 * ServerTest: the picking order list, the picking screen, the ready-to-ship list and an order's
 * places. The static helpers open each screen as a user would, waiting for every list to load
 * before tapping. PickingRulesTest reuses openPicking, editLine, line and the constants. Tests
 * change the stub's state directly, push socket frames through OrderSockets, and read the stub's
 * documents to check what the app sent. LabelPrinter receives the print jobs, and the tests count
 * them.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.renvotro.tsd.stub.LabelPrinter;
import com.renvotro.tsd.stub.OrderSockets;
import com.renvotro.tsd.stub.Seed;
import com.renvotro.tsd.stub.WarehouseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Picking orders, picking, ready-to-ship orders and their shipping places, from the menu's shipment section. */
@RunWith(RobolectricTestRunner.class)
public class PickingJobsTest extends ServerTest {

    static final String ORDER = "30000000-0000-4000-8000-000000000001";
    static final String CELL_1 = "box:f6000000-0000-4000-8000-000000000001";
    static final String CELL_2 = "box:f6000000-0000-4000-8000-000000000002";
    static final String CABLE = "4601234500017";
    static final String SWITCH = "4601234500031";
    static final String GLUE = "4601234500024";
    /** ЗК-001198: assembled, picked with two places, to go by the carrier. */
    static final String SHIPPED = "40000000-0000-4000-8000-000000000002";

    /** The menu of [warehouse], its shipment section, the entry titled [title]: the screen it opens. */
    static Activity fromMenu(WarehouseServer server, int title) {
        return AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_scan, title);
    }

    /** Picking orders → the first order: the picking screen with its lines loaded. */
    static Activity openPicking(WarehouseServer server) {
        Activity orders = fromMenu(server, R.string.picking_orders_title);
        ListView list = orders.findViewById(R.id.ordersList);
        // The tap comes only after the list has loaded, so row 0 exists in the adapter.
        AppFlow.listLoaded(orders, R.id.ordersList);
        list.performItemClick(null, 0, 0);
        Activity picking = AppFlow.next(orders);
        // Waiting for the picking lines here lets callers tap rows by index at once.
        AppFlow.listLoaded(picking, R.id.listView);
        return picking;
    }

    /** Taps line [row] of the picking list and sets its quantity. */
    static void editLine(Activity picking, int row, String qty) {
        ((ListView) picking.findViewById(R.id.listView)).performItemClick(null, row, row);
        AppFlow.enter(qty);
    }

    static Seed.Line line(WarehouseServer server, String order, int index) {
        // Reads the line from the server stub rather than the screen, so a test sees what the app
        // has sent.
        return server.state().doc("picking_orders", order).lines.get(index);
    }

    @Test
    public void pickingOrdersFollowTheSocketAndOpenTheTappedOrder() {
        Activity orders = fromMenu(server, R.string.picking_orders_title);
        AppFlow.listLoaded(orders, R.id.ordersList);
        ListView list = orders.findViewById(R.id.ordersList);
        assertEquals(1, list.getAdapter().getCount());   // the other order is another picker's

        // The push only reaches the screen once it holds an open /picking socket, so the test
        // waits for one first.
        AppFlow.until(() -> !server.sockets().open("/picking").isEmpty());
        // An empty executor frees the second order, so after the push the list should show both,
        // going from 1 to 2.
        server.state().doc("picking_orders", "30000000-0000-4000-8000-000000000002").executor = "";
        // Pushed until shown: a list load still under way when the frame comes would replace it.
        AppFlow.until(() -> {
            OrderSockets.push(server, "picking", AppFlow.WAREHOUSE);
            return list.getAdapter().getCount() == 2;
        });

        // Row 0 is still ORDER. The started Intent is checked instead of the screen: its target
        // class and the order's id and title as extras.
        list.performItemClick(null, 0, 0);
        Intent open = AppFlow.nextIntent(orders);
        assertEquals("com.renvotro.tsd.PickingItemsActivity", open.getComponent().getClassName());
        assertEquals(ORDER, open.getStringExtra("order_guid"));
        assertEquals("ЗК-001204", open.getStringExtra("order_title"));
    }

    @Test
    public void pickingScansCellsItemsAndSeriesThenSubmitsAndPrintsThePlace() throws Exception {
        Activity picking = openPicking(server);
        AppFlow.scan(CELL_1);
        AppFlow.scan(CABLE);
        editLine(picking, 0, "50");
        // Waiting for both the server's done and loading to clear keeps the next scan from
        // arriving while the screen reloads its lines.
        AppFlow.until(() -> line(server, ORDER, 0).done == 50 && !((PickingItemsActivity) picking).loading);

        // The second and third lines are taken from CELL_2, and each item scan follows a cell
        // scan.
        AppFlow.scan(CELL_2);
        AppFlow.scan(SWITCH);
        editLine(picking, 1, "10");
        AppFlow.until(() -> line(server, ORDER, 1).done == 10 && !((PickingItemsActivity) picking).loading);
        AppFlow.scan(CELL_2);
        // GLUE opens a dialog, which is answered by scanning the series the task names. The
        // quantity of 3 is then set by hand.
        AppFlow.scanToDialog(GLUE);
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000001");
        editLine(picking, 2, "3");
        AppFlow.until(() -> line(server, ORDER, 2).done == 3);

        // The client's order gets one place at once, and its label is printed.
        try (LabelPrinter printer = AppFlow.printer(picking)) {
            picking.findViewById(R.id.confirmButton).performClick();
            // places reaching 1 shows the finish created the single place before the print size is
            // picked.
            AppFlow.until(() -> server.state().doc("picking_orders", ORDER).places == 1);
            AppFlow.printFirstSize();
            assertTrue(printer.awaitJobs(1, 5000));
        }
        // Finishing marks the picking order done and moves the document with the given id to
        // awaiting_shipment.
        assertTrue(server.state().doc("picking_orders", ORDER).done);
        assertEquals("awaiting_shipment", server.state().anyDoc("40000000-0000-4000-8000-000000000001").state);
    }

    /** Ready-to-ship orders → ЗК-001198 (moved to the main warehouse, which the user can choose): its places. */
    static Activity openPlaces(WarehouseServer server) {
        // The order must be in the user's warehouse so the ready-to-ship list shows it as row 0.
        server.state().doc("assembly_orders", SHIPPED).warehouse = AppFlow.WAREHOUSE;
        Activity orders = fromMenu(server, R.string.ready_to_ship_title);
        AppFlow.listLoaded(orders, R.id.listView);
        ((ListView) orders.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity places = AppFlow.next(orders);
        AppFlow.listLoaded(places, R.id.placesList);
        return places;
    }

    @Test
    public void readyToShipOrdersOpenTheOrderPlaces() {
        Activity places = openPlaces(server);
        // The places screen gets the assembly order's id as the order_guid extra, and its list
        // shows the order's two places.
        assertEquals(SHIPPED, places.getIntent().getStringExtra("order_guid"));
        assertEquals(2, ((ListView) places.findViewById(R.id.placesList)).getAdapter().getCount());
    }

    @Test
    public void shippingPlacesPreOrderTheCarrierAndPrintLabels() throws Exception {
        Activity places = openPlaces(server);
        // Unlike the picking test, the printer is closed by hand at the end: after the second job
        // count and before the server's places are read.
        LabelPrinter printer = AppFlow.printer(places);
        // A tapped place's label goes to the network printer, in the size chosen.
        ((ListView) places.findViewById(R.id.placesList)).performItemClick(null, 0, 0);
        AppFlow.printFirstSize();
        assertTrue(printer.awaitJobs(1, 5000));

        // The carrier refuses an order without an address, in the app's words; then it takes the order.
        Seed.Document client = server.state().anyDoc(SHIPPED);
        // The address is kept so it can be restored before the second attempt.
        String address = client.deliveryAddress;
        client.deliveryAddress = "";
        places.findViewById(R.id.dlPreorderButton).performClick();
        // Both pre-order attempts answer the prompt with 2.
        AppFlow.enter("2");
        AppFlow.toast(places.getString(R.string.dl_error_address_missing));
        client.deliveryAddress = address;
        places.findViewById(R.id.dlPreorderButton).performClick();
        AppFlow.enter("2");
        // Success shows three ways: the server stores a track number, the button hides, and the
        // toast quotes that number.
        AppFlow.until(() -> !client.trackNumber.isEmpty());
        AppFlow.until(() -> places.findViewById(R.id.dlPreorderButton).getVisibility() == View.GONE);
        assertEquals(places.getString(R.string.dl_preorder_success, client.trackNumber), ShadowToast.getTextOfLatestToast());

        // Print makes the places the picking has not got yet, here none: its two places are printed.
        places.findViewById(R.id.printButton).performClick();
        AppFlow.printFirstSize();
        // awaitJobs counts every job taken in this test, so 2 here means one more job after the
        // tapped place's label.
        assertTrue(printer.awaitJobs(2, 5000));
        printer.close();
        // The picking order with this id now holds 2 places.
        assertEquals(2, server.state().doc("picking_orders", "30000000-0000-4000-8000-000000000003").places);
    }
}
