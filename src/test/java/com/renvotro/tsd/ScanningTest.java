/*
 * Checks that a scan reaches the current screen by each input path: system broadcasts with several
 * actions and extra keys, the ScanManager decode path, and the soft decoder read on a key press.
 * Arrival is judged by the latest toast "Сканировано: <code>" through shown(). Build.MANUFACTURER
 * is set by reflection to select the device path before the menu opens. A further test checks
 * where scanned codes lead from the menu, and the last one calls the pack-id and counted-code
 * parsers directly.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import app.scan.input.Candidate;
import app.scan.input.CandidatePatternsKt;
import app.scan.input.PackIdParser;
import com.renvotro.tsd.scan.ScannerController;
import com.renvotro.tsd.scan.ScannerSupport;
import com.renvotro.tsd.stub.WarehouseServer;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import device.sdk.ScanManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Scans from the menu, a scan screen: broadcast scanners, the device scanner SDKs, global routing. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest extends ServerTest {
    /**
     * Each action is sent with its own name as data, so the toast proves which action got through.
     */
    private static final String[] ACTIONS = {"com.obmeren.broadcast",
            "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST", "android.intent.action.SCAN_RESULT_BROADCAST",
            "com.android.server.scannerservice.broadcast", "com.obmeren.service.broadcast"};
    /**
     * The order here matters: with several non-blank extras, the one earlier in this list is
     * taken.
     */
    private static final String[] EXTRAS = {"data", "EXTRA_BARCODE_DECODING_DATA", "barcode", "scannerdata",
            "SCAN_RESULT", "barcode_string", "value"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws IOException {
        // ScannerSupport is a singleton that lives across tests, so its receiver is cleared before
        // each test.
        ScannerSupport.INSTANCE.setScanReceiver(null);
    }

    private void send(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras come as key, value pairs; an odd count would throw ArrayIndexOutOfBoundsException
        // on the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void shown(String barcode) {
        AppFlow.until(() -> ("Сканировано: " + barcode).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void broadcastScansReachTheScreen() {
        AppFlow.toMenu(server);
        for (String action : ACTIONS) {
            send(action, "data", action);
            shown(action);
        }
        for (String extra : EXTRAS) {
            // The value is padded with a space and a newline, yet the toast shows the bare key, so
            // the received code is trimmed.
            send(ACTIONS[1], extra, " " + extra + "\n");
            shown(extra);
        }
        // Blank extras are skipped; the first usable one in the list's order wins.
        send(ACTIONS[0], "value", "V-1", "data", " ", "barcode", "B-1");
        shown("B-1");
        int count = ShadowToast.shownToastCount();
        // A data value of whitespace alone shows no toast, so the count stays the same.
        send(ACTIONS[0], "data", "  ");
        assertEquals(count, ShadowToast.shownToastCount());
        // Elsewhere than on Point Mobile terminals a repeat is a new scan.
        send(ACTIONS[0], "data", "B-1");
        assertEquals(count + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void pointMobileScannerHandsItsDecodesToTheScreen() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "POINTMOBILE");
        AppFlow.toMenu(server);
        ScanManager.decode(app, "PM-1");
        shown("PM-1");
        int count = ShadowToast.shownToastCount();
        // A repeat within the debounce window is dropped, another code is not.
        ScanManager.decode(app, "PM-1");
        ScanManager.decode(app, "PM-2");
        shown("PM-2");
        assertEquals(count + 1, ShadowToast.shownToastCount());
        // After 800 ms on the main looper the same PM-2 counts again, so the window is at most
        // that long.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        ScanManager.decode(app, "PM-2");
        AppFlow.until(() -> ShadowToast.shownToastCount() == count + 2);
    }

    @Test
    public void softDecoderScansOnTheTriggerKey() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "SIM");
        Activity menu = AppFlow.toMenu(server);
        // The code is presented only once ScannerController reports scanning, so the decoder is
        // ready to read it.
        AppFlow.until(() -> ScannerController.scanning);
        Barcode2DWithSoft.present("SOFT-1");
        // The down and up of this key code is what triggers the read of the presented code.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 139));
        shown("SOFT-1");
    }

    /**
     * Scans from the menu and asserts the class of the next started activity, returning its intent
     * so callers can check extras.
     */
    private Intent opens(Activity menu, String code, String screen) {
        AppFlow.scan(code);
        Intent next = AppFlow.nextIntent(menu);
        assertEquals(screen, next.getComponent().getClassName());
        return next;
    }

    private static void toast(String code, String text) {
        AppFlow.scan(code);
        AppFlow.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scansRouteToTheirScreens() {
        Activity menu = AppFlow.toMenu(server);
        opens(menu, "receipt:10000000-0000-4000-8000-000000000002", "com.renvotro.tsd.ReceiptItemsActivity");
        opens(menu, "picking:30000000-0000-4000-8000-000000000001", "com.renvotro.tsd.PickingItemsActivity");
        // A bare guid with no prefix opens assembly and passes the order's comment along as an
        // extra.
        assertEquals("Доставка до 14:00", opens(menu, "40000000-0000-4000-8000-000000000001",
                "com.renvotro.tsd.AssemblyItemsActivity").getStringExtra("order_comment"));
        assertEquals("20000000-0000-4000-8000-000000000001", opens(menu,
                "placement:20000000-0000-4000-8000-000000000001", "com.renvotro.tsd.PlacementItemsActivity").getStringExtra("order_guid"));
        // An order code resolves any known object and shows its type and name; an unknown guid is
        // named in a not-found toast.
        toast("order:d4000000-0000-4000-8000-000000000001", "Справочник.Номенклатура: Кабель ВВГнг 3х2.5");
        toast("order:00000000-0000-4000-8000-00000000000f", "Объект не найден: 00000000-0000-4000-8000-00000000000f");
        toast("store:a1000000-0000-4000-8000-000000000002", "Склад: Магазин на Садовой");
        toast("login:b2000000-0000-4000-8000-000000000002", "Пользователь: Петрова Анна");
        toast(server.adminQr(), app.getString(R.string.tsd_registration_success_same_base));
        // A placement code whose guid does not parse is treated as a plain scan.
        toast("placement:12345", "Сканировано: placement:12345");
        toast("PACK:{50000000-0000-4000-8000-00000000000a}", app.getString(R.string.placement_screen_pack_id));
        // This guid is one digit short, so the pack code is rejected as malformed.
        toast("pack:50000000-0000-4000-8000-00000000000", app.getString(R.string.scanner_pack_bad_guid));
    }

    @Test
    public void packAndCountedCodesParse() {
        String guid = "50000000-0000-4000-8000-00000000000A";
        // Accepted forms: spaces around with braces, a mixed-case prefix, and a space after the
        // colon with only an opening brace; the guid comes back with its letter case kept.
        for (String code : new String[] {" pack:{" + guid + "} ", "Pack:" + guid, "pack: {" + guid}) {
            assertEquals(code, guid, PackIdParser.INSTANCE.parsePackId(code));
        }
        // Without the prefix, or with square brackets, no pack id is returned.
        assertNull(PackIdParser.INSTANCE.parsePackId(guid));
        assertNull(PackIdParser.INSTANCE.parsePackId("pack:[" + guid + "]"));
        // A code that ends in digits splits into its prefix and the whole digit run.
        assertEquals(new Candidate("МР-023/", "001", 1), CandidatePatternsKt.getParseCandidate().invoke("МР-023/001"));
        assertEquals(new Candidate("", "12", 12), CandidatePatternsKt.getParseCandidate().invoke("12"));
        // Null when no digits end the code, and also for a run of twenty digits.
        assertNull(CandidatePatternsKt.getParseCandidate().invoke("МР-023/"));
        assertNull(CandidatePatternsKt.getParseCandidate().invoke("A99999999999999999999"));
    }
}
