/*
 * Exercises label printing three ways. The menu's printer settings and print entries are driven
 * with LabelPrinter as the network or Bluetooth printer. The label builders are called directly.
 * BluetoothConnector's error kinds are checked. Each test gets a fresh LabelPrinter that is
 * stopped afterwards, and settings dialogs are filled by picking spinner rows and typing an
 * address, then confirmed and read back from TsdPrefs. Printed bytes are decoded with the TSPL
 * charset for TSPL and with US_ASCII for ZPL and CPCL, then matched against whole or partial
 * scripts.
 */
package com.renvotro.tsd;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.prefs.TsdPrefs;
import app.printer2.BluetoothConnector;
import app.printer2.BoxLabelData;
import app.printer2.BoxLabelRenderer;
import app.printer2.CellLabelData;
import app.printer2.ConnectionError;
import app.printer2.LabelBuilderKtKt;
import app.printer2.LabelData;
import app.printer2.LabelPart;
import app.printer2.LabelSize;
import app.printer2.LabelSupplier;
import app.printer2.LoginLabelData;
import app.printer2.OrderBatchRenderer;
import app.printer2.PackLabelData;
import app.printer2.PackLabelRenderer;
import app.printer2.PlaceLabelData;
import app.printer2.ProvisionLabelData;
import app.printer2.TsplBuilder;
import app.printer2.ZplLabelRenderer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.renvotro.tsd.stub.BluetoothPrinterShadow;
import com.renvotro.tsd.stub.LabelPrinter;
import com.renvotro.tsd.stub.WarehouseServer;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Label printing from the menu and the screens: printer settings, test print, labels, print errors. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest extends ServerTest {
    /**
     * TSPL output is decoded with the builder's own charset, so Cyrillic texts compare as strings.
     */
    private static final Charset CP1251 = TsplBuilder.INSTANCE.getCHARSET();
    private final Application app = RuntimeEnvironment.getApplication();
    private LabelPrinter printer;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        server.state().seed.update = null; // no update offer over the print dialogs
        // The printer gets port 0 and a fresh temporary path, and tests that need its address read
        // printer.port().
        printer = LabelPrinter.start(0, tmp.newFile().toPath());
    }

    @After
    public void stop() throws Exception {
        // Closing in @After also stops the printer when a test fails midway.
        printer.close();
    }

    private static void confirm() {
        AppFlow.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirm handling run before the next assertion reads its
        // result.
        ShadowLooper.idleMainLooper();
    }

    /** Menu → settings tab → Печать → Настройки принтера. */
    private static AlertDialog printerSettings(Activity menu) {
        menu.findViewById(R.id.tab_profile).performClick();
        AppFlow.entry(menu, R.string.menu_print).performClick();
        AppFlow.entry(menu, R.string.menu_printer_settings).performClick();
        // The idle lets the settings dialog show before AppFlow.dialog() looks for it.
        ShadowLooper.idleMainLooper();
        return AppFlow.dialog();
    }

    private static void pick(AlertDialog settings, int spinnerId, int position) {
        Spinner spinner = settings.findViewById(spinnerId);
        spinner.setSelection(position);
        // setSelection does not reach the listener at once, so the listener is called directly
        // with the same position.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** A network printer at the address, language 0 TSPL or 1 ZPL. */
    private static void network(Activity menu, String address, int language) {
        AlertDialog settings = printerSettings(menu);
        pick(settings, R.id.printer_lang, language);
        ((EditText) settings.findViewById(R.id.printer_address)).setText(address);
        confirm();
    }

    /** Menu → settings tab → Подключённые базы: the current base is listed; a tap prints its label. */
    private static Activity printBaseLabel(Activity menu) {
        Activity bases = AppFlow.menuEntry(menu, R.id.tab_profile, R.string.provisioned_bases_title);
        AppFlow.listLoaded(bases, R.id.list);
        ListView list = bases.findViewById(R.id.list);
        // The tap passes a row view built by the adapter, and the idle lets the print request
        // start before returning.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        return bases;
    }

    @Test
    public void printerSettingsAreSaved() {
        Activity menu = AppFlow.toMenu(server);
        AlertDialog settings = printerSettings(menu);
        // Language position 1 is saved as "zpl" and format position 1 as "40x58" portrait. The
        // type stays "tspl_network" for a network printer.
        pick(settings, R.id.printer_lang, 1);
        pick(settings, R.id.printer_format, 1);
        ((EditText) settings.findViewById(R.id.printer_address)).setText(" 127.0.0.1:9101 ");
        confirm();
        TsdPrefs prefs = new TsdPrefs(app);
        assertEquals("tspl_network", prefs.getLabelPrinterType());
        assertEquals("zpl", prefs.getLabelPrinterNetLang());
        assertEquals("40x58", prefs.getLabelPrinterFormat());
        assertTrue(prefs.isPortraitLabel());
        assertEquals("127.0.0.1", prefs.getLabelPrinterIp());
        assertEquals(9101, prefs.getPrefs().getInt("label_printer_port", 0));
        // The menu entry then shows the saved type and ip under its title.
        assertTrue(AppStart.texts(menu).contains(app.getString(R.string.menu_printer_settings) + "\ntspl_network 127.0.0.1"));
        // A port out of range falls back to 9100.
        network(menu, "127.0.0.1:99999", 0);
        assertEquals(9100, prefs.getPrefs().getInt("label_printer_port", 0));
        // Language position 0 gives back "tspl".
        assertEquals("tspl", prefs.getLabelPrinterNetLang());
    }

    @Test
    @Config(shadows = BluetoothPrinterShadow.class)
    public void testPrintReachesTheBluetoothPrinter() throws Exception {
        // The shadow routes Bluetooth traffic to the local LabelPrinter.
        BluetoothPrinterShadow.printer = printer;
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("ZQ320");
        // With the permission granted, the adapter on and one bonded, named device, the dialog
        // lists that device as its first radio button.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Activity menu = AppFlow.toMenu(server);
        AlertDialog settings = printerSettings(menu);
        // Type position 1 is the Bluetooth printer, saved as "zebra_bluetooth" once confirmed.
        pick(settings, R.id.printer_type, 1);
        ((RadioGroup) settings.findViewById(R.id.printer_bt_devices)).getChildAt(0).performClick();
        settings.findViewById(R.id.printer_bt_test).performClick();
        // Six scripts, each 8 s after the printer took the one before.
        for (int job = 1; job <= 6; job++) {
            // awaitJobs counts every job so far, so round k waits for the k-th script before the
            // looper is moved 8 s on to release the next.
            assertTrue(printer.awaitJobs(job, 10_000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        }
        // All six scripts are read as one stream, which must open with the first ZPL script and
        // end with the QR script.
        String sent = new String(printer.received(), US_ASCII);
        assertTrue(sent, sent.startsWith("~HS\r\n^XA^LL120^PW464^FO20,30^ABN,30,30^FDWHS BT ZPL TEXT^FS"));
        assertTrue(sent.contains("GW0,0,58,120,") && sent.contains("EG 58 120 0 0 ") && sent.endsWith("MA,WHS-QR-PROBE\r\nENDQR\r\nFORM\r\nPRINT\r\n"));
        // The QR test stores the label format on the printer and prints it.
        settings.findViewById(R.id.printer_bt_test_qr).performClick();
        assertTrue(printer.awaitJobs(7, 10_000));
        // The seventh job is followed by a print_sent toast.
        AppFlow.until(() -> app.getString(R.string.print_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(printer.received(), US_ASCII).contains("! DF WHSQR.FMT\r\n"));
        confirm();
        // Confirming saves the chosen device's MAC and the Bluetooth type.
        assertEquals("00:11:22:33:44:55", new TsdPrefs(app).getLabelPrinterMac());
        assertEquals("zebra_bluetooth", new TsdPrefs(app).getLabelPrinterType());
    }

    @Test
    public void baseSwitchLabelReachesTheNetworkPrinter() throws Exception {
        Activity menu = AppFlow.toMenu(server);
        // Points the settings at the LabelPrinter's own port in TSPL before the base label is
        // tapped.
        network(menu, "127.0.0.1:" + printer.port(), 0);
        printBaseLabel(menu);
        // This answers the dialog the tap opened, after which the job and a print_success toast
        // follow.
        confirm();
        assertTrue(printer.awaitJobs(1, 10_000));
        AppFlow.until(() -> app.getString(R.string.print_success).equals(ShadowToast.getTextOfLatestToast()));
        String sent = new String(printer.received(), CP1251);
        // The label is a 58 by 40 mm TSPL script whose QR holds an admin payload with this
        // server's url and a key. The key's value is not checked.
        assertTrue(sent, sent.startsWith("SIZE 58 mm,40 mm\r\nGAP 2 mm,0\r\nDIRECTION 1\r\nCLS\r\nCODEPAGE 1251\r\n"
                + "QRCODE 16,12,L,3,A,0,M2,S3,\"admin:{'url':'" + server.url() + "','key':'"));
        assertTrue(sent.endsWith("TEXT 16,262,\"1\",0,1,1,\"Скан = переключение базы\"\r\nPRINT 1,1\r\n"));
    }

    @Test
    public void printErrorsShowTheirDialog() {
        Activity menu = AppFlow.toMenu(server);
        Activity bases = printBaseLabel(menu);
        // With no printer set up, the error dialog's first two texts are the not-found title and
        // the not-configured message.
        assertEquals(java.util.Arrays.asList(app.getString(R.string.print_error_not_found),
                app.getString(R.string.printer_not_configured)), AppStart.texts(AppFlow.dialog().getWindow().getDecorView()).subList(0, 2));
        // The error clears the screen's printing flag: another tap gets its own dialog.
        AlertDialog first = AppFlow.dialog();
        ListView list = bases.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        assertNotSame(first, AppFlow.dialog());
        // A network printer on port 1 of the loopback address, for which the test expects the
        // refused error in the dialog.
        network(menu, "127.0.0.1:1", 0);
        printBaseLabel(menu);
        confirm();
        AppFlow.until(() -> AppStart.texts(AppFlow.dialog().getWindow().getDecorView()).contains(app.getString(R.string.print_error_refused)));
    }

    @Test
    public void nomenclatureLabelInTsplForEachSize() {
        TsplBuilder tspl = TsplBuilder.INSTANCE;
        String qr = "nom:{uidnom:'N-1', uidseria:'S-1'}";
        // The QR payload joins both ids, and an empty nomenclature id gives an empty payload.
        assertEquals(qr, tspl.buildNomenclaturePayload("N-1", "S-1"));
        assertEquals("", tspl.buildNomenclaturePayload("", "S-1"));
        // Parsing is looser than building: it accepts an upper-case prefix, a leading space and
        // double quotes.
        assertEquals(new Pair<>("N-1", "S-1"), tspl.parseNomenclatureBarcode(" NOM:{uidnom:\"N-1\", uidseria:'S-1'}"));
        LabelData data = new LabelData("N-1", "Болт \"М8\"", "SN1", "01.01.2027", "", "S-1", "ART-7");
        // TSPL TEXT strings are delimited by double quotes, so the title's double quotes become
        // single ones. With 2 as the second argument, the landscape result is the one-label script
        // twice.
        String land = new String(new ZplLabelRenderer(data, 2, 0).invoke(LabelSize.LANDSCAPE), CP1251);
        String one = "SIZE 58 mm,40 mm\r\nGAP 2 mm,0\r\nDIRECTION 1\r\nCLS\r\nCODEPAGE 1251\r\n"
                + "QRCODE 16,16,L,5,A,0,M2,S3,\"" + qr + "\"\r\nTEXT 210,16,\"2\",0,1,1,\"Болт 'М8'\"\r\n"
                + "TEXT 16,206,\"2\",0,2,2,\"ART-7\"\r\nTEXT 16,250,\"2\",0,1,1,\"SN: SN1\"\r\n"
                + "TEXT 16,292,\"2\",0,1,1,\"Годен до: 01.01.2027\"\r\nPRINT 1,1\r\n";
        assertEquals(one + one, land);
        String portrait = new String(new ZplLabelRenderer(data, 1, 0).invoke(LabelSize.PORTRAIT), CP1251);
        // Portrait swaps the size to 40 by 58 mm, moves the QR right and turns the title 90
        // degrees.
        assertTrue(portrait, portrait.startsWith("SIZE 40 mm,58 mm\r\n")
                && portrait.contains("QRCODE 144,16,L,5,") && portrait.contains("TEXT 284,210,\"2\",90,1,1,\"Болт 'М8'\""));
        String small = new String(new ZplLabelRenderer(data, 1, 0).invoke(LabelSize.SMALL), CP1251);
        // The small 40 by 20 mm size uses a smaller QR and leaves the title out.
        assertTrue(small, small.startsWith("SIZE 40 mm,20 mm\r\n") && small.contains("QRCODE 8,8,L,4,A,0,M2,S3,\"" + qr)
                && small.contains("TEXT 164,") && !small.contains("Болт"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zplRasterCarriesTheZxingQr() throws Exception {
        String payload = "admin:{'url':'http://127.0.0.1:8080'}";
        ProvisionLabelData data = new ProvisionLabelData(payload, "Склад", "http://127.0.0.1:8080");
        // In ZPL the provisioning label is one graphic field of packed rows. 464 dots / 8 gives 58
        // bytes a row, and 320 rows × 58 = 18560 bytes.
        byte[] zpl = new BoxLabelRenderer(data, 2).invoke(LabelSize.LANDSCAPE);
        String header = "^XA^LL320^PW464^FO0,0^GFB,18560,18560,58,";
        assertEquals(header, new String(zpl, 0, header.length(), US_ASCII));
        // The length is the header, exactly 18560 image bytes, and the fixed trailer, so nothing
        // else is in the script.
        assertEquals(header.length() + 18560 + "\r\n^FS^PQ1^XZ\r\n".length(), zpl.length);
        // The expected QR is built at level L with margin 0, so every matrix cell is one module of
        // the code.
        BitMatrix qr = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0,
                Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L, EncodeHintType.MARGIN, 0));
        // Modules of 3 dots from (16, 12) after a quiet zone of 2 modules.
        for (int row = 0; row < qr.getHeight(); row++) {
            for (int col = 0; col < qr.getWidth(); col++) {
                // Each module is sampled at its middle dot. The code starts 2 modules of 3 dots
                // in, giving 16+6=22 and 12+6=18, plus 1. For col 0, row 0 that is x 23, y 19.
                int x = 22 + col * 3 + 1, y = 18 + row * 3 + 1;
                // Bits run from the high end of each byte. For x 23 that is byte 23/8 = 2 of row
                // 19 with mask 0x80 >> 7 = 0x01.
                boolean black = (zpl[header.length() + y * 58 + x / 8] & (0x80 >> (x % 8))) != 0;
                assertEquals(col + "," + row, qr.get(col, row), black);
            }
        }
        // Language 1 gives CPCL, carrying the payload in an MA QR line instead of a raster.
        String cpcl = new String(new BoxLabelRenderer(data, 1).invoke(LabelSize.LANDSCAPE), US_ASCII);
        assertTrue(cpcl, cpcl.startsWith("! U1 setvar \"density\" \"5\"\r\n! 0 200 200 320 1\r\n")
                && cpcl.contains("MA," + payload + "\r\nENDQR\r\n") && cpcl.endsWith("FORM\r\nPRINT\r\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyLabelBuildsInEachLanguageAndSize() {
        LabelData item = new LabelData("N-1", "Болт М8", "A-1");
        PackLabelData pack = new PackLabelData("P-1", "BX-1", "Болт М8", 12.0);
        List<PlaceLabelData> places = List.of(new PlaceLabelData("O-1", "42", "01.12.2026", "ООО Ромашка", 1, 2));
        BoxLabelData box = new BoxLabelData("BX-1", List.of("Болт М8 x 12"), "42", "01.12.2026", "ООО Ромашка", 1, 2);
        LoginLabelData login = new LoginLabelData("login:U-1", "Иванов Сергей", "Роль: Кладовщик", "base");
        CellLabelData cell = new CellLabelData("A-01", "A-01-02", "C-1");
        // qr[i] is the payload expected in the i-th TSPL label of the list below, in the same
        // order.
        String[] qr = {"nom:{uidnom:'N-1', uidseria:''}", "pack:P-1", "order:O-1", "box:BX-1", "login:U-1", "box:C-1"};
        for (LabelSize size : LabelSize.values()) {
            // Language 0 is TSPL for each renderer, and the cell label comes from
            // TsplBuilder.buildLabel.
            List<byte[]> tspl = List.of(new ZplLabelRenderer(item, 1, 0).invoke(size), new PackLabelRenderer(pack, 0).invoke(size),
                    new OrderBatchRenderer(places, 0).invoke(size), new LabelPart(box, 0).invoke(size),
                    new LabelSupplier(login, 0).invoke(size), TsplBuilder.INSTANCE.buildLabel(cell, size));
            for (int i = 0; i < tspl.size(); i++) {
                String text = new String(tspl.get(i), CP1251);
                // Every TSPL label begins with its size's description, ends with one print, and
                // holds its QR payload.
                assertTrue(size + text, text.startsWith("SIZE " + size.describe() + "\r\n") && text.endsWith("PRINT 1,1\r\n")
                        && text.contains(",M2,S3,\"" + qr[i] + "\"\r\n"));
            }
            // Language 1 is CPCL, and the cell label is not in this list.
            for (byte[] cpcl : List.of(new ZplLabelRenderer(item, 1, 1).invoke(size), new PackLabelRenderer(pack, 1).invoke(size),
                    new OrderBatchRenderer(places, 1).invoke(size), new LabelPart(box, 1).invoke(size),
                    new LabelSupplier(login, 1).invoke(size))) {
                String text = new String(cpcl, US_ASCII);
                assertTrue(size + text, text.startsWith("! U1 setvar \"density\" \"5\"\r\n! 0 200 200 ") && text.endsWith("FORM\r\nPRINT\r\n"));
            }
            // Language 2 is ZPL. The item label is left out here, and the cell label is encoded
            // from its ops.
            for (byte[] zpl : List.of(new PackLabelRenderer(pack, 2).invoke(size), new OrderBatchRenderer(places, 2).invoke(size),
                    new LabelPart(box, 2).invoke(size), new LabelSupplier(login, 2).invoke(size),
                    LabelBuilderKtKt.encodeZpl(LabelBuilderKtKt.buildCellOps(cell), size))) {
                String text = new String(zpl, US_ASCII);
                // Sizes are in dots at 8 per mm. In landscape, 40 mm gives ^LL320 and the 58 mm
                // width gives ^PW464.
                assertTrue(size + text, text.startsWith("^XA^LL" + size.heightMm * 8 + "^PW" + size.widthDots()) && text.endsWith("^PQ1^XZ\r\n"));
            }
        }
    }

    @Test
    public void bluetoothSendFailsWithItsKind() {
        BluetoothConnector bt = BluetoothConnector.INSTANCE;
        byte[] job = "PRINT\r\n".getBytes(US_ASCII);
        // The checks run in order, each reached once the one before is satisfied, starting with
        // the missing BLUETOOTH_CONNECT permission.
        assertEquals(ConnectionError.NO_PERMISSION, bt.sendJob(app, "00:11:22:33:44:55", job).getFirst());
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // With the permission granted, a switched-off adapter is reported next.
        assertEquals(ConnectionError.BLUETOOTH_OFF, bt.sendJob(app, "00:11:22:33:44:55", job).getFirst());
        shadowOf(adapter).setEnabled(true);
        // With the adapter on, "printer" is not a device address, so DEVICE_NOT_FOUND comes back.
        assertEquals(ConnectionError.DEVICE_NOT_FOUND, bt.sendJob(app, "printer", job).getFirst());
    }
}
