/*
 * Runs receiving end to end under Robolectric, driving the app through AppFlow against the test
 * warehouse server. Results are checked both on screen and in server.state(), whose seeded
 * purchase orders, stock, boxes and series the app's requests change. The helpers open an order by
 * scanning its code on the menu or open the orders list from the receiving tab. Others find a line
 * or a bound row by nomenclature guid and press the positive button of the latest alert. Label
 * tests attach the LabelPrinter test printer and count the jobs it receives, closing it with
 * try-with-resources.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.renvotro.tsd.stub.LabelPrinter;
import com.renvotro.tsd.stub.ProxySockets;
import com.renvotro.tsd.stub.Seed;
import com.renvotro.tsd.stub.WarehouseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Receipt orders, receipt by scanning (from the list or a scanned order code) and production transfers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest extends ServerTest {

    /**
     * Guids of seeded documents. The trailing comments give the document number and the line
     * quantities the assertions below depend on.
     */
    private static final String ORDER = "10000000-0000-4000-8000-000000000001";   // ЗП-000112: cable 200, breaker 48
    private static final String SERIES_ORDER = "10000000-0000-4000-8000-000000000002";   // ПТ-000087: glue 36 left, sealant 36
    private static final String TRANSFER = "10000000-0000-4000-8000-000000000004";   // ПП-000021: glue 12, cable 50
    /**
     * Nomenclature guids, matched against each line's dto to find a line or a row.
     */
    private static final String CABLE = "d4000000-0000-4000-8000-000000000001";
    private static final String GLUE = "d4000000-0000-4000-8000-000000000002";
    private static final String SEALANT = "d4000000-0000-4000-8000-000000000004";

    /**
     * Scanning "receipt:" plus a guid on the menu opens that order's items screen directly. It
     * waits for the list before returning so callers can read lines at once.
     */
    private ReceiptItemsActivity open(String order) {
        Activity menu = AppFlow.toMenu(server);
        AppFlow.scan("receipt:" + order);
        ReceiptItemsActivity receipt = (ReceiptItemsActivity) AppFlow.next(menu);
        AppFlow.listLoaded(receipt, R.id.listView);
        return receipt;
    }

    private ReceiptOrdersActivity receiptOrders() {
        Activity orders = AppFlow.menuEntry(AppFlow.toMenu(server), R.id.tab_receiving, R.string.screen_receipt_orders);
        AppFlow.listLoaded(orders, R.id.listView);
        return (ReceiptOrdersActivity) orders;
    }

    /** Taps the order's row in the list. */
    private static void tap(ReceiptOrdersActivity orders, String guid) {
        // Clicks every row whose order guid matches, by position. With no match nothing is clicked
        // and a later step fails instead.
        for (int i = 0; i < orders.getOrders().size(); i++) {
            if (orders.getOrders().get(i).getOrderGuid().equals(guid)) {
                ((ListView) orders.findViewById(R.id.listView)).performItemClick(null, i, i);
            }
        }
    }

    /**
     * Searches the activity's own lines, not the list view, so it works before any row is drawn.
     * No match fails the test with the guid.
     */
    private static ReceiptItemsActivity.ReceiptLine line(ReceiptItemsActivity a, String nomenclature) {
        for (ReceiptItemsActivity.ReceiptLine l : a.getReceiptLines()) {
            if (l.getDto().getNomenclatureGuid().equals(nomenclature)) return l;
        }
        throw new AssertionError("no line " + nomenclature);
    }

    private static Seed.Line orderLine(Seed.Document d, String nomenclature) {
        for (Seed.Line l : d.lines) if (l.nomenclature.equals(nomenclature)) return l;
        throw new AssertionError("no order line " + nomenclature);
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog; it must be an androidx
        // AlertDialog or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scannedItemsAreCountedKeptOverARestartAndPosted() {
        ReceiptItemsActivity receipt = open(ORDER);
        // Each scan of the cable's barcode adds 1 to its received count, so two scans give 2.
        AppFlow.scan("4601234500017");
        AppFlow.until(() -> line(receipt, CABLE).getReceived() == 1.0);
        AppFlow.scan("4601234500017");
        AppFlow.until(() -> line(receipt, CABLE).getReceived() == 2.0);
        // An unknown barcode changes no count and raises a toast that quotes it.
        AppFlow.scan("0000000000000");
        AppFlow.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("0000000000000"));
        // The progress reached the proxy.
        AppFlow.until(() -> server.state().receiptProgress.containsKey(ORDER));

        // A new screen of the order (as after a restart) shows the cached count before and after the server's answer.
        ReceiptItemsActivity again = (ReceiptItemsActivity) AppStart.start(receipt.getIntent());
        assertEquals(2.0, line(again, CABLE).getReceived(), 0.0);
        AppFlow.until(() -> !again.isLoading());
        assertEquals(2.0, line(again, CABLE).getReceived(), 0.0);

        // Submitting asks for confirmation first; the receipt reaches the server only after
        // confirm.
        again.getBinding().getSubmitButton().performClick();
        confirm();
        AppFlow.until(() -> server.state().receipts.size() == 1);
        Seed.Document order = server.state().doc("purchase_orders", ORDER);
        // Only 2 of the 200 ordered arrived, so the line records 2 and the order stays open.
        assertEquals(2.0, orderLine(order, CABLE).done, 0.0);
        assertFalse(order.done);
        // The first stock row of the warehouse holds the 2 cables received.
        assertEquals(2.0, server.state().stock.get(AppFlow.WAREHOUSE).get(0).quantity, 0.0);
        AppFlow.until(() -> server.state().receiptCompleted.size() == 1);
        // Once the receipt is reported completed, the screen has cleared its lines.
        assertTrue(again.getReceiptLines().isEmpty());
    }

    @Test
    public void aScannedSeriesLabelReceivesItsSeries() {
        ReceiptItemsActivity receipt = open(SERIES_ORDER);
        // The scanned series belongs to the sealant, so the sealant line gains series GS-2411 and
        // a count of 1.
        AppFlow.scan("series:e5000000-0000-4000-8000-000000000003");
        AppFlow.until(() -> line(receipt, SEALANT).getSeriesNumbers().contains("GS-2411"));
        assertEquals(1.0, line(receipt, SEALANT).getReceived(), 0.0);
        receipt.getBinding().getSubmitButton().performClick();
        confirm();
        AppFlow.until(() -> server.state().receipts.size() == 1);
        assertEquals(1.0, orderLine(server.state().doc("purchase_orders", SERIES_ORDER), SEALANT).done, 0.0);
    }

    @Test
    public void receiptOrdersFollowTheSocketAndOpenTheTappedOrder() {
        ReceiptOrdersActivity orders = receiptOrders();
        int before = orders.getOrders().size();
        // Waits until the app holds a /receipt socket, otherwise the broadcast would reach nobody.
        AppFlow.until(() -> !server.sockets().open("/receipt").isEmpty());
        // Marks the transfer done on the server, then a receipt_update frame makes the list reload
        // and drop it.
        server.state().doc("purchase_orders", TRANSFER).done = true;
        server.sockets().broadcast("/receipt", AppFlow.WAREHOUSE, ProxySockets.frame("receipt_update"));
        AppFlow.until(() -> orders.getOrders().size() == before - 1);

        tap(orders, ORDER);
        // nextIntent reads the started intent without launching it. The order guid travels as the
        // extra order_guid.
        Intent open = AppFlow.nextIntent(orders);
        assertEquals("com.renvotro.tsd.ReceiptItemsActivity", open.getComponent().getClassName());
        assertEquals(ORDER, open.getStringExtra("order_guid"));
    }

    @Test
    public void aProductionTransferIsAcceptedWithTheQuantitiesEntered() {
        ReceiptOrdersActivity orders = receiptOrders();
        tap(orders, TRANSFER);
        Activity transfer = AppFlow.next(orders);
        AppFlow.listLoaded(transfer, R.id.listView);
        ListView items = transfer.findViewById(R.id.listView);
        // Row 0 is the glue (12 ordered) and row 1 the cable (50 ordered), as the TRANSFER comment
        // states. The cable gets 40, which is 10 short.
        items.performItemClick(null, 0, 0);
        AppFlow.enter("12");
        items.performItemClick(null, 1, 1);
        AppFlow.enter("40");
        transfer.findViewById(R.id.acceptButton).performClick();
        AppFlow.enter(null);   // the shortfall on the cable is confirmed
        Seed.Document d = server.state().doc("purchase_orders", TRANSFER);
        // Polls until the server marks the transfer done and the screen is finishing.
        AppFlow.until(() -> d.done && transfer.isFinishing());
        assertEquals(12.0, d.lines.get(0).done, 0.0);
        assertEquals(40.0, d.lines.get(1).done, 0.0);
    }

    /** The view of the nomenclature's row as the list binds it. */
    private static View row(ReceiptItemsActivity receipt, String nomenclature) {
        // Looks the line up in the adapter and builds a fresh view for it, so the row's own click
        // listeners can be exercised even if it is not on screen.
        ListView list = receipt.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ReceiptItemsActivity.ReceiptLine l = (ReceiptItemsActivity.ReceiptLine) list.getAdapter().getItem(i);
            if (l.getDto().getNomenclatureGuid().equals(nomenclature)) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no row " + nomenclature);
    }

    @Test
    public void itemsOutsideTheOrderAreRefusedOverReceiptIsWarnedAndASwipeClearsALine() {
        ReceiptItemsActivity receipt = open(ORDER);
        // The glue's barcode is not on this order, so it is refused with a toast naming the item.
        AppFlow.scan("4601234500024");
        AppFlow.until(() -> receipt.getString(R.string.receipt_item_not_in_order, "Клей монтажный")
                .equals(ShadowToast.getTextOfLatestToast()));
        // Typing 200 sets the count, and one more scan gives 201 against the 200 ordered.
        row(receipt, CABLE).findViewById(R.id.qtyView).performClick();
        AppFlow.enter("200");
        AppFlow.scan("4601234500017");
        AppFlow.until(() -> line(receipt, CABLE).getReceived() == 201.0);
        // receipt_over_order formatted with an empty argument gives the message's fixed start. A
        // shown text must begin with it and end with "201 / 200".
        String over = receipt.getString(R.string.receipt_over_order, "");
        assertTrue(AppStart.texts(receipt).stream().anyMatch(t -> t.startsWith(over) && t.endsWith("201 / 200")));

        // A left swipe on the line offers to clear it.
        ListView list = receipt.findViewById(R.id.listView);
        View first = list.getChildAt(0);
        // Uses the vertical middle of the first row. The gesture runs from 10 px inside the right
        // edge to 10 px from the left within 100 ms, which is a left swipe.
        float y = first.getTop() + first.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, y, 0));
        // Accepting the offer clears the line, so the count drops to 0.
        AppFlow.enter(null);
        assertEquals(0.0, line(receipt, CABLE).getReceived(), 0.0);
    }

    /** The printer stand-in as the network label printer, labels printed without asking for copies. */
    private static LabelPrinter printer(Activity screen) throws Exception {
        LabelPrinter printer = AppFlow.printer(screen);
        // Turns off the copies prompt in the app's preferences so printing goes straight to the
        // size choice. commit writes at once, before the test goes on.
        screen.getSharedPreferences("renvotro_tsd_prefs", 0).edit().putBoolean("ask_copies_before_print", false).commit();
        return printer;
    }

    @Test
    public void aTappedItemPrintsItsLabel() throws Exception {
        ReceiptItemsActivity receipt = open(ORDER);
        try (LabelPrinter printer = printer(receipt)) {
            // Tapping the item name starts printing. The first size is chosen, and one job must
            // reach the printer within 5 seconds.
            row(receipt, CABLE).findViewById(R.id.nameView).performClick();
            AppFlow.printFirstSize();
            assertTrue(printer.awaitJobs(1, 5000));
            AppFlow.until(() -> receipt.getString(R.string.print_success).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void seriesAreReceivedInABoxWithinItsPlanAndLabelled() throws Exception {
        ReceiptItemsActivity receipt = open(SERIES_ORDER);
        try (LabelPrinter printer = printer(receipt)) {
            row(receipt, GLUE).findViewById(R.id.nameView).performClick();
            // The neutral button picks a box instead of single labels.
            AppFlow.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // a box instead
            ShadowLooper.idleMainLooper();
            // The first glue series goes into the box with 20, and its own label is printed.
            AppFlow.scanToDialog("series:e5000000-0000-4000-8000-000000000001");
            AppFlow.enter("20");
            AppFlow.printFirstSize();   // the series label
            assertTrue(printer.awaitJobs(1, 5000));

            // The box takes no more than the line has left: 36.
            AppFlow.scanToDialog("series:e5000000-0000-4000-8000-000000000002");
            // The glue line has 36 left. After 20, only 16 remain, so 40 is refused with a toast
            // showing both figures and 16 is then accepted.
            AppFlow.enter("40");
            assertEquals(receipt.getString(R.string.err_pack_limit, "собрано 20 / осталось 16"), ShadowToast.getTextOfLatestToast());
            AppFlow.enter("16");
            AppFlow.printFirstSize();
            assertTrue(printer.awaitJobs(2, 5000));

            // Confirming the pack buffer makes one box on the server, and a third label, the
            // box's, is printed.
            receipt.getPackBufferDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppFlow.until(() -> server.state().boxes.size() == 1);
            AppFlow.printFirstSize();   // the box label
            assertTrue(printer.awaitJobs(3, 5000));
        }
        // The box holds both series. The glue line ends at 60: the 24 already done plus 20 plus
        // 16.
        assertEquals(2, server.state().boxes.get(0).items.size());
        assertEquals(60.0, orderLine(server.state().doc("purchase_orders", SERIES_ORDER), GLUE).done, 0.0);
    }

    @Test
    public void aTypedSeriesNeedsItsNumberAndExpirationAndIsMade() {
        ReceiptItemsActivity receipt = open(SERIES_ORDER);
        // Three tries: no number and no expiration, then a number only, then both. The first two
        // are refused with their toasts, and the third creates the series.
        String[][] typed = {{"", ""}, {"GS-2501", ""}, {"GS-2501", "2028-01-31"}};
        for (String[] series : typed) {
            row(receipt, SEALANT).findViewById(R.id.nameView).performClick();
            ((EditText) AppFlow.dialog().findViewById(R.id.etSeriesNumber)).setText(series[0]);
            ((EditText) AppFlow.dialog().findViewById(R.id.etSeriesExpiration)).setText(series[1]);
            AppFlow.enter(null);
            // A missing number is reported before a missing expiration, so the number's toast is
            // checked first.
            if (series[0].isEmpty()) AppFlow.toast(receipt.getString(R.string.series_number_required_msg));
            else if (series[1].isEmpty()) AppFlow.toast(receipt.getString(R.string.series_expiration_required_msg));
        }
        AppFlow.until(() -> line(receipt, SEALANT).getSeriesNumbers().contains("GS-2501"));
        assertEquals(1.0, line(receipt, SEALANT).getReceived(), 0.0);
        // The typed series now exists on the server under the sealant.
        assertTrue(server.state().seed.series.stream().anyMatch(x -> x.number.equals("GS-2501") && x.nomenclature.equals(SEALANT)));
    }

    @Test
    public void aGeneratedBarcodeIsKeptOnTheLineAndScansIt() {
        ReceiptItemsActivity receipt = open(ORDER);
        ListView list = receipt.findViewById(R.id.listView);
        // Calls the long-click listener for the first row directly. qtyBtn in the dialog that
        // opens gives the line a barcode, and scanning that barcode counts 1.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppFlow.dialog().findViewById(R.id.qtyBtn).performClick();
        AppFlow.until(() -> !line(receipt, CABLE).getBarcode().isEmpty());
        AppFlow.scan(line(receipt, CABLE).getBarcode());
        AppFlow.until(() -> line(receipt, CABLE).getReceived() == 1.0);
    }
}
