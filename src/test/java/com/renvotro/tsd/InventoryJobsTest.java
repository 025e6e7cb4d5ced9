/*
 * Runs inventory through the app against the test server. It covers the warehouse's documents,
 * counting one and sending it, a free count that makes a new document, the details screen, and
 * counting a single cell. Before each test the server's cells are stocked through
 * TransferJobsTest.stockCells, and every scenario starts from the menu. Results are checked on
 * screen and then in the server's data. Items are scanned by barcode, while cells and series are
 * scanned with the box: and series: prefixes.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.renvotro.tsd.stub.Seed;
import com.renvotro.tsd.stub.WarehouseServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inventory documents, counting, document details and cell inventory, from the menu's inventory section. */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest extends ServerTest {

    static final String DOCUMENT = "50000000-0000-4000-8000-000000000001";
    static final String CABLE = "4601234500017";
    static final String SWITCH = "4601234500031";
    static final String GLUE = "4601234500024";
    /**
     * A scan code, not a bare GUID; inCell strips the prefix before asking the server.
     */
    static final String A0101 = "box:f6000000-0000-4000-8000-000000000001";

    @Before
    public void startServer() throws Exception {
        TransferJobsTest.stockCells(server);
    }

    Activity documents() {
        // Opens the inventory documents entry under the placement tab and waits until the document
        // list has rows.
        Activity docs = AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_placement, R.string.title_inventory_docs);
        AppFlow.listLoaded(docs, R.id.list);
        return docs;
    }

    /** The server's stock of the item (series "" = none) in cell A-01-01. */
    double inCell(String nomenclature) {
        // substring(4) drops the four characters of box:, leaving the cell GUID. The empty series
        // selects the stock line kept without a series.
        return server.state().stockLine(AppFlow.WAREHOUSE, nomenclature, "", A0101.substring(4)).quantity;
    }

    @Test
    public void theWarehouseDocumentsAreListedAndATapOpensItsCounting() {
        Activity docs = documents();
        ListView list = docs.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent open = AppFlow.nextIntent(docs);
        assertEquals(InventoryActivity.class.getName(), open.getComponent().getClassName());
        // The tap starts InventoryActivity with the document's GUID in the document_guid extra.
        assertEquals(DOCUMENT, open.getStringExtra("document_guid"));
    }

    @Test
    public void countingADocumentReportsProgressAndSendsTheCountedLines() {
        Activity docs = documents();
        ((ListView) docs.findViewById(R.id.list)).performItemClick(null, 0, 0);
        InventoryActivity count = (InventoryActivity) AppFlow.next(docs);
        AppFlow.listLoaded(count, R.id.listView);
        // The document starts out with its two planned lines.
        assertEquals(2, count.getScannedLines().size());

        // The item scan opens a dialog, and the cell scan answers it; the first line's count then
        // becomes 1.
        AppFlow.opens(() -> AppFlow.scan(CABLE));
        AppFlow.scan(A0101);
        AppFlow.until(() -> count.getScannedLines().get(0).getQuantity() == 1.0);
        // The app posts progress while counting, before anything is sent, under the key
        // warehouse|document.
        AppFlow.until(() -> server.state().inventoryProgress.containsKey(AppFlow.WAREHOUSE + "|" + DOCUMENT));
        // Tapping the first line opens its quantity dialog, and 118 is entered as its count.
        AppFlow.opens(() -> ((ListView) count.findViewById(R.id.listView)).performItemClick(null, 0, 0));
        AppFlow.enter("118");
        // A series found in a cell the document does not list is a surplus line.
        AppFlow.opens(() -> AppFlow.scan("series:" + TransferJobsTest.KM2409));
        AppFlow.scan("box:" + TransferJobsTest.A0102);
        // The series found in a cell the document doesn't list becomes a third line.
        AppFlow.until(() -> count.getScannedLines().size() == 3);

        count.findViewById(R.id.actionButton).performClick();
        AppFlow.toast(count.getString(R.string.msg_inventory_sent, "ПР-000019"));
        assertTrue(count.isFinishing());
        Seed.Document doc = server.state().doc("inventory_documents", DOCUMENT);
        assertTrue(doc.done);
        // The first line holds the typed 118 and the second stays at 0. The surplus line's done
        // exceeds its quantity by the one scanned unit.
        assertEquals(118.0, doc.lines.get(0).done, 0.0);
        assertEquals(0.0, doc.lines.get(1).done, 0.0);
        assertEquals(TransferJobsTest.KM2409, doc.lines.get(2).series);
        assertEquals(1.0, doc.lines.get(2).done - doc.lines.get(2).quantity, 0.0);
        // The completion record can arrive after the toast, hence the wait.
        AppFlow.until(() -> server.state().inventoryCompleted.size() == 1);
    }

    @Test
    public void aFreeCountOfAWarehouseWithoutDocumentsMakesANewDocument() {
        // Started by its intent without a document, counting lets the user choose the warehouse.
        server.state().doc("inventory_documents", "50000000-0000-4000-8000-000000000002").done = true;
        Activity menu = AppFlow.toMenu(server);
        InventoryActivity count = (InventoryActivity) AppFlow.open(menu, new Intent(menu, InventoryActivity.class));
        AppFlow.listLoaded(count, R.id.listView);
        AppFlow.opens(() -> count.findViewById(R.id.warehouseButton).performClick());
        // Row 1 of the warehouse dialog; the made document's warehouse, asserted below, shows
        // which warehouse that is.
        AppFlow.choose(1);
        AppFlow.until(() -> count.findViewById(R.id.actionButton).isEnabled() && count.getScannedLines().isEmpty());
        // Nothing counted: the server takes no empty count.
        count.findViewById(R.id.actionButton).performClick();
        // Once the refused send is over the button is enabled again, and the server still has only
        // its two documents.
        AppFlow.until(() -> count.findViewById(R.id.actionButton).isEnabled());
        assertEquals(2, server.state().docs("inventory_documents").size());

        AppFlow.scan(SWITCH);
        AppFlow.until(() -> count.getScannedLines().size() == 1);
        count.findViewById(R.id.actionButton).performClick();
        AppFlow.toast(count.getString(R.string.msg_inventory_sent, "ПР-000101"));
        // The new document is the third on the server, for the chosen warehouse, with the scanned
        // switch counted as 1.
        Seed.Document made = server.state().docs("inventory_documents").get(2);
        assertEquals("a1000000-0000-4000-8000-000000000002", made.warehouse);
        assertEquals(1.0, made.lines.get(0).done, 0.0);
    }

    @Test
    public void documentDetailsShowTheNumberAndTheLines() {
        Activity menu = AppFlow.toMenu(server);
        // Details are opened directly, with the document GUID in the guid extra.
        Activity details = AppFlow.open(menu, new Intent(menu, InventoryDocumentDetailsActivity.class).putExtra("guid", DOCUMENT));
        AppFlow.listLoaded(details, R.id.list);
        assertEquals("ПР-000019", AppFlow.text(details, R.id.number));
        assertEquals("2025-03-05T09:30", AppFlow.text(details, R.id.date));
        assertEquals(2, ((ListView) details.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aCellIsCountedWithItsSurplusAndItsStockBecomesTheCount() {
        Activity menu = AppFlow.toMenu(server);
        Activity cell = AppFlow.menuEntry(menu, R.id.tab_placement, R.string.inventory_cells_title);
        // Scanning the cell loads its lines; accepting before anything is counted only shows the
        // empty-selection toast.
        AppFlow.scan(A0101);
        AppFlow.listLoaded(cell, R.id.list);
        cell.findViewById(R.id.acceptButton).performClick();
        AppFlow.toast(cell.getString(R.string.cell_inventory_empty_selection));

        // Each item scan opens a quantity dialog: 23 cables and 2 switches are entered.
        AppFlow.opens(() -> AppFlow.scan(CABLE));
        AppFlow.enter("23");
        AppFlow.opens(() -> AppFlow.scan(SWITCH));
        AppFlow.enter("2");
        cell.findViewById(R.id.acceptButton).performClick();
        AppFlow.toast(cell.getString(R.string.cell_inventory_success, "ИЯ-000001"));
        // After accepting, the server's stock in the cell equals the counts.
        assertEquals(23.0, inCell("d4000000-0000-4000-8000-000000000001"), 0.0);
        assertEquals(2.0, inCell("d4000000-0000-4000-8000-000000000003"), 0.0);

        cell.findViewById(R.id.back_button).performClick();
        // Back asks the menu, through the section extra, to show its inventory section.
        assertEquals(R.id.sectionInventory, AppFlow.nextIntent(cell).getIntExtra("section", 0));
    }

    @Test
    public void anItemKeptBySeriesIsCountedOnlyWithAKnownSeries() {
        Activity cell = AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_placement, R.string.inventory_cells_title);
        AppFlow.scan("box:f6000000-0000-4000-8000-000000000002");
        AppFlow.listLoaded(cell, R.id.list);
        AppFlow.opens(() -> AppFlow.scan(GLUE));
        // An empty series keeps the dialog open; an unknown one is refused with a toast.
        AppFlow.enter("");
        assertTrue(AppFlow.dialog().isShowing());
        AppFlow.enter("KM-0000");
        AppFlow.toast(cell.getString(R.string.cell_inventory_series_not_found, "KM-0000"));
        AppFlow.opens(() -> AppFlow.scan(GLUE));
        // A known series scanned into the open dialog is taken, and 5 is entered as its count.
        AppFlow.opens(() -> AppFlow.scan("series:e5000000-0000-4000-8000-000000000002"));
        AppFlow.enter("5");
        cell.findViewById(R.id.acceptButton).performClick();
        AppFlow.toast(cell.getString(R.string.cell_inventory_success, "ИЯ-000001"));
        String a0102 = TransferJobsTest.A0102, glue = TransferJobsTest.GLUE_GUID;
        // The cell's count replaces its stock: the series not counted drops to 0 and the counted
        // one holds 5.
        assertEquals(0.0, server.state().stockLine(AppFlow.WAREHOUSE, glue, TransferJobsTest.KM2405, a0102).quantity, 0.0);
        assertEquals(5.0, server.state().stockLine(AppFlow.WAREHOUSE, glue, TransferJobsTest.KM2409, a0102).quantity, 0.0);
    }
}
