/*
 * Robolectric tests drive the shipment screens against the stub warehouse server from ServerTest,
 * through the AppFlow helpers, and then check the server's state. They cover the assembly order
 * list and its socket updates, assembling with scans and an edited quantity, the order comment,
 * box packing with quantity checks, and pack aggregation. The pack test starts a stub LabelPrinter
 * on a local port and points the prefs at it. It then counts the printed labels in the bytes the
 * printer received.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvotro.tsd.stub.LabelPrinter;
import com.renvotro.tsd.stub.ProxySockets;
import com.renvotro.tsd.stub.ServerState;
import com.renvotro.tsd.stub.WarehouseServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Assembly orders, assembling, the order comment, the packing list and pack aggregation, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PackingJobsTest extends ServerTest {

    /**
     * ORDER is the guid of the assembly order that opens first; the other three constants are
     * barcodes scanned in the tests.
     */
    static final String ORDER = "40000000-0000-4000-8000-000000000001";
    static final String SWITCH = "4601234500031";
    static final String GLUE = "4601234500024";
    static final String SEALANT = "4601234500048";

    /** The menu's shipment section, the entry titled [title]: the screen it opens. */
    Activity fromMenu(int title) {
        // This goes to the menu through the server helper, then opens the entry with the given
        // title in the scan tab, and returns the activity that entry starts.
        return AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_scan, title);
    }

    /** Assembly orders → the first order: the assembling screen with its lines. */
    Activity openAssembly() {
        // This waits for the list to load before tapping row 0, so the tap hits a real order.
        Activity orders = fromMenu(R.string.assembly_orders_title);
        AppFlow.listLoaded(orders, R.id.listView);
        ((ListView) orders.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity items = AppFlow.next(orders);
        AppFlow.listLoaded(items, R.id.listView);
        return items;
    }

    /**
     * Marking an order done on the server and broadcasting on "/orders" must shrink the list from
     * 2 to 1; the first row then opens ORDER with its comment.
     */
    @Test
    public void assemblyOrdersFollowTheSocketAndOpenTheTappedOrder() {
        Activity orders = fromMenu(R.string.assembly_orders_title);
        AppFlow.listLoaded(orders, R.id.listView);
        ListView list = orders.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());

        // The test waits until the screen has opened its "/orders" socket, because a broadcast
        // sent before that would reach no one.
        AppFlow.until(() -> !server.sockets().open("/orders").isEmpty());
        server.state().doc("assembly_orders", "40000000-0000-4000-8000-000000000003").done = true;
        // The frame only signals a change; the screen has to reload the list to drop the finished
        // order.
        server.sockets().broadcast("/orders", AppFlow.WAREHOUSE, ProxySockets.frame("orders_update"));
        AppFlow.until(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, 0);
        Intent open = AppFlow.nextIntent(orders);
        assertEquals(AssemblyItemsActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries both the order guid and its comment as extras.
        assertEquals(ORDER, open.getStringExtra("order_guid"));
        assertEquals("Доставка до 14:00", open.getStringExtra("order_comment"));
    }

    /**
     * A scan outside the order is refused; a matching scan sets picked to 1, and entering 10
     * afterwards sets it to 10, not 11.
     */
    @Test
    public void assemblingTakesScansAndTheEditedQuantityAndSubmitsThem() {
        Activity items = openAssembly();
        ListView lines = items.findViewById(R.id.listView);

        // SEALANT is not in this order, so only a toast follows and no line changes.
        AppFlow.scan(SEALANT);
        AppFlow.toast("Товара «Герметик силиконовый» нет в заказе");
        AppFlow.scan(SWITCH);
        AssemblyItemsActivity.AssemblyLine line = (AssemblyItemsActivity.AssemblyLine) lines.getAdapter().getItem(1);
        AppFlow.until(() -> line.getPicked() == 1.0);
        // Tapping the row opens the quantity dialog that AppFlow.enter fills.
        AppFlow.opens(() -> lines.performItemClick(null, 1, 1));
        AppFlow.enter("10");
        assertEquals(10.0, line.getPicked(), 0.0);

        items.findViewById(R.id.submitButton).performClick();
        AppFlow.toast("Сборка завершена. Отгрузка № РТУ-000001");
        assertEquals(10.0, server.state().doc("assembly_orders", ORDER).lines.get(1).done, 0.0);
        assertEquals(0.0, server.state().doc("assembly_orders", ORDER).lines.get(0).done, 0.0);
    }

    /**
     * The title opens the comment screen, three taps on the header logo open the feedback screen,
     * and the close button finishes the comment screen.
     */
    @Test
    public void theOrderCommentOpensFromItsTitleAndItsHeaderOpensFeedback() {
        Activity items = openAssembly();
        // The title view acts as the link to the comment screen.
        items.findViewById(R.id.orderTitleView).performClick();
        Activity comment = AppFlow.next(items);
        assertEquals("Комментарий к заказу ЗК-001204 / ООО «СтройДом»", AppFlow.text(comment, R.id.titleText));
        assertEquals("Доставка до 14:00", AppFlow.text(comment, R.id.commentText));

        // The logo is looked up inside the header view.
        View icon = comment.findViewById(R.id.header).findViewById(R.id.logo);
        for (int i = 0; i < 3; i++) icon.performClick();
        assertEquals("com.renvotro.tsd.FeedbackActivity", AppFlow.nextIntent(comment).getComponent().getClassName());
        // Only the comment screen's own finishing is checked here.
        comment.findViewById(R.id.commentCloseButton).performClick();
        assertTrue(comment.isFinishing());
    }

    /**
     * A new box gets code BX000001; then 11 (over the plan of 10) and 0 are refused, 4 is added,
     * and a glue item with series KM-2405 is refused. Closing leaves the box closed with one item
     * of 4.
     */
    @Test
    public void aBoxIsMadeFilledWithinTheOrderAndClosed() {
        Activity packing = fromMenu(R.string.packing_list_title);
        AppFlow.listLoaded(packing, R.id.packingListView);
        ListView list = packing.findViewById(R.id.packingListView);
        list.performItemClick(null, 0, 0);
        Button newBox = packing.findViewById(R.id.buttonNewBox);
        // The test waits for both the button and the end of loading, or the tap could land while
        // the screen is still loading.
        AppFlow.until(() -> newBox.getVisibility() == View.VISIBLE && !((PackingListActivity) packing).loading);
        AppFlow.opens(newBox::performClick);
        // The dialog's code field shows the new box number before it is confirmed.
        assertEquals("BX000001", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textCode)).getText().toString());
        AppFlow.enter(null);

        AppFlow.listLoaded(packing, R.id.packingListView);
        list.performItemClick(null, 0, 0);
        AppFlow.until(() -> packing.findViewById(R.id.buttonCloseBox).getVisibility() == View.VISIBLE);
        // Each scan of SWITCH opens a quantity dialog, so the three tries below run the three
        // checks one by one.
        AppFlow.opens(() -> AppFlow.scan(SWITCH));
        AppFlow.enter("11");
        AppFlow.toast("Количество больше плана: 10");
        AppFlow.opens(() -> AppFlow.scan(SWITCH));
        AppFlow.enter("0");
        AppFlow.toast("Неверное количество");
        AppFlow.opens(() -> AppFlow.scan(SWITCH));
        // Only this entry passes, since 4 is above 0 and within the plan of 10.
        AppFlow.enter("4");
        AppFlow.toast("Добавлено в коробку: 4.00");
        AppFlow.until(() -> !((PackingListActivity) packing).loading);
        // Glue asks for a series first, then for the quantity, and is then refused as the wrong
        // product for this box.
        AppFlow.opens(() -> AppFlow.scan(GLUE));
        AppFlow.opens(() -> AppFlow.enter("KM-2405"));
        AppFlow.enter("1");
        AppFlow.toast("Товар не совпадает: Клей монтажный");

        // Closing sends the box to the server, whose first box must now be closed.
        packing.findViewById(R.id.buttonCloseBox).performClick();
        AppFlow.toast("Коробка № 1 закрыта");
        // The refused entries left nothing behind: one item, with quantity 4.
        ServerState.Box box = server.state().boxes.get(0);
        assertTrue(box.closed);
        assertEquals(1, box.items.size());
        assertEquals(4.0, box.items.get(0).quantity, 0.0);
    }

    /**
     * Two entries of one product (3 + 2) make a pack; with no printer set up its label stays
     * pending, and after the prefs point at a stub printer, reopening prints 2 copies and clears
     * the pending print.
     */
    @Test
    public void aPackOfOneNomenclatureIsMadeAndItsLabelWaitsForThePrinter() throws Exception {
        Activity pack = fromMenu(R.string.pack_aggregation_title);
        ListView entries = pack.findViewById(R.id.entryList);
        // A series scan and a series code both open a quantity dialog for the same product.
        AppFlow.opens(() -> AppFlow.scan("series:e5000000-0000-4000-8000-000000000001"));
        AppFlow.enter("3");
        AppFlow.opens(() -> AppFlow.scan("KM-2409"));
        AppFlow.enter("2");
        AppFlow.until(() -> entries.getAdapter().getCount() == 2);
        // A third product is refused with a toast, and the entry count stays at 2.
        AppFlow.scan("GS-2411");
        AppFlow.toast("Другой товар: Герметик силиконовый. В упаковке может быть только один товар");
        assertEquals(2, entries.getAdapter().getCount());

        // The first button makes the pack on the server, with the quantities 3 + 2 = 5 split
        // across its two items.
        AppFlow.opens(() -> pack.findViewById(R.id.firstButton).performClick());
        ServerState.Box made = server.state().boxes.get(0);
        assertEquals(5.0, made.items.get(0).quantity + made.items.get(1).quantity, 0.0);
        AppFlow.enter(null);   // one copy; no printer is set up, so the label stays pending
        pack.finish();

        // Port 0 lets the stub pick any free port; it writes the bytes it receives to a temp file.
        LabelPrinter printer = LabelPrinter.start(0, Files.createTempFile("labels", ".bin"));
        // The IP and port are written straight into the app's prefs, which makes
        // isPrinterConfigured true for the network path.
        RuntimeEnvironment.getApplication().getSharedPreferences("renvotro_tsd_prefs", 0).edit()
                .putString("label_printer_ip", "127.0.0.1").putInt("label_printer_port", printer.port()).commit();
        // Reopening with the same intent shows the pending-print message, so the label was kept
        // across the screen's finish.
        Activity again = AppFlow.open(pack, pack.getIntent());
        assertEquals(again.getString(R.string.receipt_pack_pending_print), AppFlow.text(again, R.id.textInlineMessage));
        AppFlow.opens(() -> AppFlow.enter("2"));   // two copies, then the label size
        AppFlow.enter(null);
        // The test waits up to 10 s for one job to arrive.
        assertTrue(printer.awaitJobs(1, 10_000));
        // The -1 limit keeps trailing empty parts, so pieces minus one counts each "PRINT 1,1";
        // two copies give 2.
        assertEquals(2, new String(printer.received(), "windows-1251").split("PRINT 1,1", -1).length - 1);
        AppFlow.toast(again.getString(R.string.label_printed));
        // After a successful print the saved pending entry no longer holds a box guid.
        assertFalse(again.getSharedPreferences("renvotro_tsd_prefs", 0).getString("standalone_pack_pending_print", "").contains("box_guid"));
        printer.close();
    }

    /**
     * A cached pack from another warehouse shows a warning and refuses scans; the fourth button
     * clears it, hides itself, and the idle message returns.
     */
    @Test
    public void aPackBegunOnAnotherWarehouseTakesNoScansUntilCleared() {
        // The cache names a warehouse and a product with one entry of quantity 2; the screen loads
        // it on opening.
        RuntimeEnvironment.getApplication().getSharedPreferences("renvotro_tsd_prefs", 0).edit().putString("standalone_pack_cache",
                "{\"warehouse_guid\":\"a1000000-0000-4000-8000-000000000002\",\"nomenclature_guid\":\"d4000000-0000-4000-8000-000000000002\","
                        + "\"entries\":[{\"series_guid\":\"e5000000-0000-4000-8000-000000000001\",\"quantity\":2}]}").commit();
        Activity pack = fromMenu(R.string.pack_aggregation_title);
        String other = pack.getString(R.string.pack_agg_other_warehouse);
        // The message is shown on opening, before any scan.
        assertEquals(other, AppFlow.text(pack, R.id.textInlineMessage));
        // The scan is refused with the same text, and the list keeps only the cached entry.
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000002");
        AppFlow.toast(other);
        assertEquals(1, ((ListView) pack.findViewById(R.id.entryList)).getAdapter().getCount());

        // After clearing, the button is gone and the idle message shows.
        pack.findViewById(R.id.fourthButton).performClick();
        assertEquals(View.GONE, pack.findViewById(R.id.fourthButton).getVisibility());
        assertEquals(pack.getString(R.string.pack_agg_idle), AppFlow.text(pack, R.id.textInlineMessage));
    }
}
