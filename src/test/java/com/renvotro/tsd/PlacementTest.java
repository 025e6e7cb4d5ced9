/*
 * Covers the receipt section's placement screens against the server stub. This includes the order
 * list that the /placement socket keeps current, placing each order line into a scanned cell, the
 * refusals, and placing series and whole packs. orders() and openOrder() open the screens once
 * their lists load. place() turns on the ask_qty_after_scan preference, scans a cell and an item,
 * and types a quantity. Results are read back from the stub's order lines, its stock and its
 * boxes.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.renvotro.tsd.stub.OrderSockets;
import com.renvotro.tsd.stub.Seed;
import com.renvotro.tsd.stub.ServerState;
import com.renvotro.tsd.stub.WarehouseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Placement orders and placing goods into cells, from the menu's receipt section. */
@RunWith(RobolectricTestRunner.class)
public class PlacementTest extends ServerTest {

    /** РЗ-000041: cable 100 to A-01-01, breakers 24 to A-01-02. */
    static final String ORDER = "20000000-0000-4000-8000-000000000001";
    /**
     * Bare cell ids match how stock rows store them, and place() adds the "box:" prefix that cell
     * scans carry.
     */
    static final String CELL_1 = "f6000000-0000-4000-8000-000000000001";
    static final String CELL_2 = "f6000000-0000-4000-8000-000000000002";

    Activity orders() {
        Activity orders = AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_receiving, R.string.placement_orders_title);
        AppFlow.listLoaded(orders, R.id.listView);
        return orders;
    }

    /** The placement orders → the order in the row (0: РЗ-000041, 1: РЗ-000042) with its lines loaded. */
    PlacementItemsActivity openOrder(int row) {
        Activity orders = orders();
        ((ListView) orders.findViewById(R.id.listView)).performItemClick(null, row, row);
        PlacementItemsActivity placement = (PlacementItemsActivity) AppFlow.next(orders);
        AppFlow.listLoaded(placement, R.id.listView);
        return placement;
    }

    Seed.Line line(int index) {
        // Always reads lines of ORDER, whatever row openOrder opened.
        return server.state().doc("placement_orders", ORDER).lines.get(index);
    }

    /** Scans the cell and the item, and sets the line's quantity in the prompt that the setting asks for. */
    static void place(PlacementItemsActivity placement, String cell, String barcode, String qty) {
        // The preference is committed before the scans, so the item scan opens a quantity dialog
        // that scanToDialog and enter then answer.
        placement.getSharedPreferences("renvotro_tsd_prefs", 0).edit().putBoolean("ask_qty_after_scan", true).commit();
        AppFlow.scan("box:" + cell);
        AppFlow.scanToDialog(barcode);
        AppFlow.enter(qty);
    }

    @Test
    public void placementOrdersFollowTheSocketAndOpenTheTappedOrder() {
        Activity orders = orders();
        ListView list = orders.findViewById(R.id.listView);
        // Both seeded placement orders start on the list.
        assertEquals(2, list.getAdapter().getCount());

        AppFlow.until(() -> !server.sockets().open("/placement").isEmpty());
        // Marking the second order done should drop it from the list after a push, going from 2 to
        // 1.
        server.state().doc("placement_orders", "20000000-0000-4000-8000-000000000002").done = true;
        // Pushed until shown: a list load still under way when the frame comes would replace it.
        AppFlow.until(() -> {
            OrderSockets.push(server, "placement", AppFlow.WAREHOUSE);
            return list.getAdapter().getCount() == 1;
        });

        list.performItemClick(null, 0, 0);
        Intent open = AppFlow.nextIntent(orders);
        assertEquals("com.renvotro.tsd.PlacementItemsActivity", open.getComponent().getClassName());
        assertEquals(ORDER, open.getStringExtra("order_guid"));
    }

    @Test
    public void goodsArePlacedIntoTheScannedCellsAndTheOrderCompleted() {
        PlacementItemsActivity placement = openOrder(0);
        place(placement, CELL_1, "4601234500017", "100");
        // The first line fills to 100 on the server while the order itself stays open.
        AppFlow.until(() -> line(0).done == 100);
        assertFalse(server.state().doc("placement_orders", ORDER).done);
        place(placement, CELL_2, "4601234500031", "24");
        AppFlow.until(() -> line(1).done == 24);

        // Submit follows only once both lines are full. The order is then done and the cable's
        // stock is in CELL_1.
        placement.findViewById(R.id.submitButton).performClick();
        AppFlow.until(() -> server.state().doc("placement_orders", ORDER).done);
        double inCell = 0;
        // Sums every stock row of the warehouse in CELL_1, so the 100 pass however many rows hold
        // them.
        for (Seed.Line s : server.state().stock.get(AppFlow.WAREHOUSE)) if (s.cell.equals(CELL_1)) inCell += s.quantity;
        assertEquals(100.0, inCell, 0.0);
    }

    @Test
    public void itemsOutsideTheOrderAndQuantitiesAboveItAreRefused() {
        PlacementItemsActivity placement = openOrder(0);
        AppFlow.scan("box:" + CELL_1);
        // This barcode is not in the order, so it is refused by the item's name with a toast.
        AppFlow.scan("4601234500024");
        AppFlow.until(() -> placement.getString(R.string.placement_not_found, "Клей монтажный").equals(ShadowToast.getTextOfLatestToast()));

        // 150 is over the line's 100: the state view shows, nothing is booked, and done stays 0.
        place(placement, CELL_1, "4601234500017", "150");
        AppFlow.until(() -> placement.findViewById(R.id.state_view).isShown());
        assertEquals(0.0, line(0).done, 0.0);
        placement.findViewById(R.id.submitButton).performClick();
        // With lines left, submit is refused with this literal text and the order stays open.
        assertEquals("Разместите все позиции", ShadowToast.getTextOfLatestToast());
        assertFalse(server.state().doc("placement_orders", ORDER).done);
    }

    @Test
    public void scannedSeriesAndPacksArePlacedIntoTheCellAPackOnce() {
        ServerState.Box box = new ServerState.Box();   // 24 of glue KM-2405, received in a box earlier
        box.guid = "b7000000-0000-4000-8000-000000000001";
        box.code = "BX000001";
        box.warehouse = AppFlow.WAREHOUSE;
        box.closed = true;
        Seed.Line glue = new Seed.Line();
        glue.nomenclature = "d4000000-0000-4000-8000-000000000002";
        glue.series = "e5000000-0000-4000-8000-000000000001";
        glue.quantity = 24;
        box.items.add(glue);
        // The box goes into the stub before the order opens, so the server knows the pack by its
        // guid.
        server.state().boxes.add(box);

        PlacementItemsActivity placement = openOrder(1);
        AppFlow.scan("pack:" + box.code);   // no pack id: refused, and the user stays logged in
        AppFlow.toast(placement.getString(R.string.err_pack_bad_guid));
        // This cell becomes the target of the pack placed later.
        AppFlow.scan("box:f6000000-0000-4000-8000-000000000003");
        AppFlow.scan("series:" + glue.series);   // one more of the line's series: 13 of 24
        assertEquals(13.0, placement.getLines().get(0).getPlaced(), 0.0);
        // Scanning the box's guid places the whole pack: the box is marked placed and the line
        // ends at 24, not 13 plus 24.
        AppFlow.scan("pack:" + box.guid);
        AppFlow.until(() -> box.placed);   // into the cell scanned before
        assertEquals(24.0, server.state().doc("placement_orders", "20000000-0000-4000-8000-000000000002").lines.get(0).done, 0.0);
        // Once the pack's items are cleared, a repeat scan of it is refused as already placed.
        AppFlow.until(() -> placement.getPackItems().isEmpty());
        AppFlow.scan("pack:" + box.guid);
        AppFlow.until(() -> placement.getString(R.string.err_pack_already_placed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
