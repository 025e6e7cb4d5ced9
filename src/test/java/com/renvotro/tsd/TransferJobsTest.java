/*
 * Seeds cable and glue stock in cells of AppFlow.WAREHOUSE before each test, then drives the
 * warehouse transfer, cell transfer and resorting screens and checks the server's stock lines
 * afterwards. stock() reads a quantity while holding the server state's monitor, and tests take
 * the same monitor when they change stock in the middle of a flow. The constants are the barcodes
 * and guids that the scans and stock lookups use.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.renvotro.tsd.stub.WarehouseServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Warehouse transfer, cell-to-cell transfer and resorting, against the server's stock. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest extends ServerTest {

    static final String CABLE = "4601234500017";
    static final String CABLE_GUID = "d4000000-0000-4000-8000-000000000001";
    static final String GLUE_BARCODE = "4601234500024";
    static final String GLUE_GUID = "d4000000-0000-4000-8000-000000000002";
    static final String KM2405 = "e5000000-0000-4000-8000-000000000001";
    static final String KM2409 = "e5000000-0000-4000-8000-000000000002";
    static final String A0101 = "f6000000-0000-4000-8000-000000000001";
    static final String A0102 = "f6000000-0000-4000-8000-000000000002";
    static final String B0101 = "f6000000-0000-4000-8000-000000000003";
    static final String SHOP = "a1000000-0000-4000-8000-000000000002";
    static final String SHOP_CELL = "f6000000-0000-4000-8000-000000000005";

    /** Cable in A-01-01 (25) and B-01-01 (15); glue in A-01-02, series KM-2405 (6) and KM-2409 (4). */
    static void stockCells(WarehouseServer server) {
        // stockLine gives the line for warehouse, item, series and cell, and its quantity is set
        // in place; the method is static so other tests can seed the same layout.
        server.state().stockLine(AppFlow.WAREHOUSE, CABLE_GUID, "", A0101).quantity = 25;
        server.state().stockLine(AppFlow.WAREHOUSE, CABLE_GUID, "", B0101).quantity = 15;
        server.state().stockLine(AppFlow.WAREHOUSE, GLUE_GUID, KM2405, A0102).quantity = 6;
        server.state().stockLine(AppFlow.WAREHOUSE, GLUE_GUID, KM2409, A0102).quantity = 4;
    }

    @Before
    public void startServer() throws Exception {
        stockCells(server);
    }

    /** What the server holds of an item (series "" = none) in a cell ("" = not placed) of a warehouse. */
    double stock(String warehouse, String nomenclature, String series, String cell) {
        synchronized (server.state()) {
            return server.state().stockLine(warehouse, nomenclature, series, cell).quantity;
        }
    }

    @Test
    public void aWarehouseTransferSendsTheScannedLinesToAnotherWarehouse() {
        Activity menu = AppFlow.toMenu(server);
        TransferActivity transfer = (TransferActivity) AppFlow.open(menu, new Intent(menu, TransferActivity.class));
        AppFlow.until(() -> !transfer.getWarehouses().isEmpty());
        assertEquals("Основной склад", AppFlow.text(transfer, R.id.fromButton));
        // The first warehouse is the source itself, so the action is refused as a transfer to the
        // same warehouse.
        AppFlow.opens(() -> transfer.findViewById(R.id.toButton).performClick());
        AppFlow.choose(0);
        AppFlow.scan(CABLE);
        AppFlow.until(() -> transfer.getScannedLines().size() == 1);
        transfer.findViewById(R.id.actionButton).performClick();
        AppFlow.toast(transfer.getString(R.string.transfer_same_warehouse));

        AppFlow.opens(() -> transfer.findViewById(R.id.toButton).performClick());
        AppFlow.choose(1);
        // Choosing another destination starts with no scanned lines.
        assertEquals(0, transfer.getScannedLines().size());
        AppFlow.scan(CABLE);
        AppFlow.until(() -> transfer.getScannedLines().size() == 1);
        AppFlow.scan(CABLE);
        // A second scan of the same barcode raises the line to 2 instead of adding a line.
        assertEquals(2.0, transfer.getScannedLines().get(0).getQuantity(), 0.0);
        AppFlow.opens(() -> transfer.findViewById(R.id.toButton).performClick());
        AppFlow.choose(1);   // the same pair again: its saved lines come back
        assertEquals(2.0, transfer.getScannedLines().get(0).getQuantity(), 0.0);
        transfer.findViewById(R.id.actionButton).performClick();
        AppFlow.toast(transfer.getString(R.string.transfer_success, "ПМ-000001"));
        assertEquals(2.0, stock(SHOP, CABLE_GUID, "", ""), 0.0);
        // The 2 went out of A-01-01 (25 − 2 = 23) and arrived in the shop without a cell.
        assertEquals(23.0, stock(AppFlow.WAREHOUSE, CABLE_GUID, "", A0101), 0.0);
    }

    @Test
    public void aCellTransferMovesTheChosenQuantityToAnotherCellOfTheWarehouse() {
        Activity menu = AppFlow.toMenu(server);
        Activity move = AppFlow.menuEntry(menu, R.id.tab_home, R.string.menu_move_cells_flow);
        AppFlow.scan("box:" + A0101);
        AppFlow.listLoaded(move, R.id.list);
        ListView positions = move.findViewById(R.id.list);
        AppFlow.opens(() -> positions.performItemClick(null, 0, 0));
        AppFlow.enter("26");
        // 26 is more than the 25 in A-01-01, so it is refused and the dialog is opened again for
        // 10.
        AppFlow.toast(move.getString(R.string.move_kids_quantity_too_big));
        AppFlow.opens(() -> positions.performItemClick(null, 0, 0));
        AppFlow.enter("10");
        move.findViewById(R.id.acceptButton).performClick();

        AppFlow.scan("box:" + A0101);
        // The source cell cannot be the destination, and a cell of another warehouse is refused
        // with that warehouse's name.
        AppFlow.toast(move.getString(R.string.cell_transfer_same_cell));
        AppFlow.scan("box:" + SHOP_CELL);
        AppFlow.toast(move.getString(R.string.cell_transfer_other_warehouse, "Магазин на Садовой"));
        AppFlow.scan("box:" + B0101);
        AppFlow.until(() -> AppFlow.text(move, R.id.subText).equals(move.getString(R.string.cell_transfer_between_cells, "A-01-01", "B-01-01")));
        // Stock taken meanwhile: the server refuses, its message shows in the screen's state view.
        synchronized (server.state()) {
            // The server's stock is lowered below the 10 chosen, under the same lock that stock()
            // takes.
            server.state().stockLine(AppFlow.WAREHOUSE, CABLE_GUID, "", A0101).quantity = 5;
        }
        move.findViewById(R.id.acceptButton).performClick();
        String refused = move.getString(R.string.transfer_send_failed, "quantity_exceeds_balance: Кабель ВВГнг 3х2.5");
        AppFlow.until(() -> AppFlow.text(move, R.id.textInlineMessage).equals(refused));
        synchronized (server.state()) {
            server.state().stockLine(AppFlow.WAREHOUSE, CABLE_GUID, "", A0101).quantity = 25;
        }
        // With the stock back at 25 the same screen sends again and succeeds.
        move.findViewById(R.id.acceptButton).performClick();
        AppFlow.until(() -> AppFlow.text(move, R.id.subText).equals(move.getString(R.string.cell_transfer_success, "ПЯ-000001")));
        // 25 − 10 = 15 stays in A-01-01 and 15 + 10 = 25 is now in B-01-01.
        assertEquals(15.0, stock(AppFlow.WAREHOUSE, CABLE_GUID, "", A0101), 0.0);
        assertEquals(25.0, stock(AppFlow.WAREHOUSE, CABLE_GUID, "", B0101), 0.0);

        move.findViewById(R.id.back_button).performClick();
        Intent back = AppFlow.nextIntent(move);
        assertEquals(MenuActivity.class.getName(), back.getComponent().getClassName());
        // Back leads to the menu, with the cell transfer section passed as an extra.
        assertEquals(R.id.sectionCellTransfer, back.getIntExtra("section", 0));
    }

    @Test
    public void anItemKeptBySeriesIsChosenByItsSeriesAndMovesOneByOne() {
        Activity move = AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_home, R.string.menu_move_cells_flow);
        AppFlow.scan("box:" + A0102);
        AppFlow.listLoaded(move, R.id.list);
        move.findViewById(R.id.acceptButton).performClick();
        // Accepting with nothing chosen is refused.
        AppFlow.toast(move.getString(R.string.cell_transfer_empty_selection));
        // Two series of the glue lie in the cell: its barcode asks which one. The series number is
        // required, so the series takes one unit; a scan of it again puts it back, and again takes it.
        AppFlow.opens(() -> AppFlow.scan(GLUE_BARCODE));
        AppFlow.scan("series:" + KM2409);
        AppFlow.scan("series:" + KM2409);
        AppFlow.scan("series:" + KM2409);
        move.findViewById(R.id.acceptButton).performClick();
        AppFlow.scan("box:" + B0101);
        AppFlow.until(() -> move.findViewById(R.id.acceptButton).isShown());
        move.findViewById(R.id.acceptButton).performClick();
        // Waits for the move to land, then 1 unit is in B-01-01 and 4 − 1 = 3 stays in A-01-02.
        AppFlow.until(() -> stock(AppFlow.WAREHOUSE, GLUE_GUID, KM2409, B0101) > 0);
        assertEquals(1.0, stock(AppFlow.WAREHOUSE, GLUE_GUID, KM2409, B0101), 0.0);
        assertEquals(3.0, stock(AppFlow.WAREHOUSE, GLUE_GUID, KM2409, A0102), 0.0);
    }

    @Test
    public void resortingBooksAQuantityOfOneSeriesAsAnother() {
        Activity resort = AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_home, R.string.resorting_title);
        AppFlow.scan("box:" + A0102);
        AppFlow.listLoaded(resort, R.id.list);
        ListView balances = resort.findViewById(R.id.list);
        AppFlow.opens(() -> balances.performItemClick(null, 0, 0));
        AppFlow.enter("7");
        // The first row is the 6 of KM-2405, so 7 is refused with both numbers and the dialog is
        // opened again for 2.
        AppFlow.toast(resort.getString(R.string.quantity_exceeds, "7", "6"));
        AppFlow.opens(() -> balances.performItemClick(null, 0, 0));
        AppFlow.enter("2");
        // The destination item's barcode asks its series; the source series is refused there.
        AppFlow.opens(() -> AppFlow.scan(GLUE_BARCODE));
        AppFlow.scan("series:" + KM2405);
        AppFlow.toast(resort.getString(R.string.resorting_series_same));
        // Every dialog shown so far is closed before the next series is scanned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        AppFlow.scan("series:" + KM2409);
        AppFlow.until(() -> resort.findViewById(R.id.acceptButton).isShown());
        resort.findViewById(R.id.acceptButton).performClick();
        AppFlow.toast(resort.getString(R.string.resorting_submitted, "ПС-000001"));
        // 6 − 2 = 4 left in KM-2405 and 4 + 2 = 6 booked as KM-2409.
        assertEquals(4.0, stock(AppFlow.WAREHOUSE, GLUE_GUID, KM2405, A0102), 0.0);
        assertEquals(6.0, stock(AppFlow.WAREHOUSE, GLUE_GUID, KM2409, A0102), 0.0);
    }
}
