/*
 * Seeds stock lines straight into the server state, opens the menu, then drives the stock report
 * and the cell report with scans and checks row counts, totals and shown texts. start() must add
 * the stock before AppFlow.toMenu so that the first report load already sees it. total() reads a
 * row's total from the report's list adapter. The scans switch the stock report between
 * whole-warehouse, item, cell and series views.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.renvotro.tsd.stub.Seed;
import com.renvotro.tsd.stub.WarehouseServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Stock and cell reports from the menu of Основной склад. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends ServerTest {

    private MenuActivity menu;

    @Before
    public void start() throws Exception {
        // Кабель 25 in A-01-01 and 15 in B-01-01, Клей 6 + 4 in two series in A-01-02.
        stock("d4000000-0000-4000-8000-000000000001", "", "f6000000-0000-4000-8000-000000000001", 25);
        stock("d4000000-0000-4000-8000-000000000002", "e5000000-0000-4000-8000-000000000001", "f6000000-0000-4000-8000-000000000002", 6);
        stock("d4000000-0000-4000-8000-000000000002", "e5000000-0000-4000-8000-000000000002", "f6000000-0000-4000-8000-000000000002", 4);
        stock("d4000000-0000-4000-8000-000000000001", "", "f6000000-0000-4000-8000-000000000003", 15);
        // Entering the menu comes last, after every stock line is in place.
        menu = (MenuActivity) AppFlow.toMenu(server);
    }

    private void stock(String nomenclature, String series, String cell, double quantity) {
        Seed.Line line = new Seed.Line();
        line.nomenclature = nomenclature;
        line.series = series;
        line.cell = cell;
        line.quantity = quantity;
        // computeIfAbsent creates the warehouse's list on the first line and appends afterwards;
        // lines are never merged, so the glue's two series stay two lines in one cell.
        server.state().stock.computeIfAbsent(AppFlow.WAREHOUSE, k -> new ArrayList<>()).add(line);
    }

    private static double total(StockReportActivity report, int position) {
        ListView list = report.findViewById(R.id.list_view);
        // The cast expects every adapter row to be a PositionCard; any other row type would fail
        // with ClassCastException.
        return ((StockReportActivity.PositionCard) list.getAdapter().getItem(position)).getTotal();
    }

    @Test
    public void stockReportShowsWarehouseItemCellAndSeries() {
        StockReportActivity report = (StockReportActivity) AppFlow.menuEntry(menu, R.id.tab_home, R.string.menu_stock_report);
        AppFlow.listLoaded(report, R.id.list_view);
        // Two rows, one per item over all cells, and the first row sums the cable's 25 + 15 = 40.
        assertEquals(2, ((ListView) report.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(40, total(report, 0), 0.001);

        // The glue's barcode turns the report into the item view: 6 + 4 = 10 over its two series.
        AppFlow.scan("4601234500024");
        AppFlow.until(() -> report.getKind() == StockReportActivity.Kind.ITEM);
        assertEquals(10, total(report, 0), 0.001);
        AppFlow.scan("box:f6000000-0000-4000-8000-000000000003");
        AppFlow.until(() -> report.getKind() == StockReportActivity.Kind.CELL);
        assertEquals(15, total(report, 0), 0.001);
        // A series scan narrows the view to that series alone, which holds 4 of the glue.
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000002");
        AppFlow.until(() -> report.getKind() == StockReportActivity.Kind.SERIES);
        assertEquals(report.getString(R.string.stock_report_view_series, "KM-2409 · 2026-09-30"),
                ((TextView) report.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(4, total(report, 0), 0.001);
    }

    @Test
    public void cellReportShowsTheScannedCellsBalances() {
        CellReportActivity report = (CellReportActivity) AppFlow.menuEntry(menu, R.id.tab_home, R.string.menu_cell_report);
        // An item barcode is not a cell code, so the screen only asks for a box and loads nothing.
        AppFlow.scan("4601234500017");
        assertEquals(report.getString(R.string.cell_transfer_need_box), ShadowToast.getTextOfLatestToast());
        AppFlow.scan("box:f6000000-0000-4000-8000-0000000000ff");
        // The unknown cell is reported only after the server answers, hence the wait rather than
        // an immediate assertion.
        AppFlow.until(() -> report.getString(R.string.cell_transfer_cell_not_found).equals(ShadowToast.getTextOfLatestToast()));

        // A-01-02 holds Клей монтажный in two series.
        AppFlow.scan("box:f6000000-0000-4000-8000-000000000002");
        // Two balances, one per series of the glue; the 10 among the texts equals their 6 + 4.
        AppFlow.until(() -> report.getBalances().size() == 2);
        AppFlow.until(() -> AppStart.texts(report).contains("• KM-2405 · 2026-05-31"));
        assertTrue(AppStart.texts(report).contains("Клей монтажный"));
        assertTrue(AppStart.texts(report).contains("10"));
    }
}
