/*
 * Runs the nomenclature reference under Robolectric. It covers syncing from the test server, which
 * acts as the sync service once tsd.service.origin points at it, and importing a file chosen in
 * the system picker. It also covers searching the list, creating and printing series from the item
 * card, and searching series. SyncRoutes builds and publishes reference files into
 * server.state().referenceFiles, keyed by the lowercased base. Tests alter or remove those entries
 * to reach each sync outcome, and each sync or import is judged by the toast it ends with.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.renvotro.tsd.net.NomenclatureSyncApi;
import com.renvotro.tsd.stub.LabelPrinter;
import com.renvotro.tsd.stub.ServerState;
import com.renvotro.tsd.stub.SyncRoutes;
import com.renvotro.tsd.stub.WarehouseServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The nomenclature reference (sync from the sync server stand-in, import), the item card and series search. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceTest extends ServerTest {

    /**
     * Menu reached in start; every test opens its screen from here.
     */
    private MenuActivity menu;

    @Before
    public void start() throws Exception {
        // Set before the menu is reached so the sync calls go to this server. stop clears it so no
        // later test inherits it.
        System.setProperty("tsd.service.origin", server.url());
        menu = (MenuActivity) AppFlow.toMenu(server);
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("tsd.service.origin");
    }

    private NomenclatureReferenceActivity openReference() {
        return (NomenclatureReferenceActivity) AppFlow.menuEntry(menu, R.id.tab_home, R.string.menu_nomenclature_reference);
    }

    /** Taps "sync" and waits for the message it ends with. */
    private static void sync(NomenclatureReferenceActivity reference, String message) {
        // The secondary button starts a sync. The wait needs both refreshing off and exactly this
        // toast, since sync runs asynchronously.
        reference.getBinding().getButtonSecondary().performClick();
        AppFlow.until(() -> !reference.getRefreshing() && message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void referenceSyncsFromTheSyncServer() throws Exception {
        NomenclatureReferenceActivity reference = openReference();
        String base = server.state().seed.provisioning.base;
        ServerState.ReferenceFile published = server.state().referenceFiles.get(base.toLowerCase());
        // The file published for the seeded base holds 4 items. After import, the checksum file
        // holds the manifest's sha256 text.
        sync(reference, reference.getString(R.string.reference_imported, "4"));
        assertEquals(4, reference.getAllItems().size());
        assertEquals(published.sha256, new String(java.nio.file.Files.readAllBytes(reference.checksumFile().toPath())));
        // A second sync with an unchanged checksum reports that the reference is up to date.
        sync(reference, reference.getString(R.string.reference_sync_uptodate));

        // A file built for another base, a file that no longer matches its manifest, no file.
        SyncRoutes.publish(server.state(), base, SyncRoutes.build(server.state(), "other"));
        // A file built for base "other" is published under this base and is refused with a message
        // naming "other".
        sync(reference, reference.getString(R.string.reference_sync_wrongbase, "other"));
        // Appending a space changes the text, so its hash no longer matches the manifest's sha256.
        server.state().referenceFiles.get(base.toLowerCase()).text += " ";
        sync(reference, reference.getString(R.string.reference_sync_badsum));
        server.state().referenceFiles.clear();
        sync(reference, reference.getString(R.string.reference_sync_nofile));
        // None of the failed syncs removed the 4 items already imported.
        assertEquals(4, reference.getAllItems().size());
    }

    @Test
    public void manifestNeedsAChecksumAndTheBaseComesFromTheServerAddress() {
        String base = server.state().seed.provisioning.base;
        // fetchVersion reads only the manifest for the base: item count, size and checksum.
        NomenclatureSyncApi.VersionResult version = NomenclatureSyncApi.INSTANCE.fetchVersion(menu, base);
        ServerState.ReferenceFile published = server.state().referenceFiles.get(base.toLowerCase());
        assertEquals(NomenclatureSyncApi.Status.OK, version.getStatus());
        assertEquals(4, version.getManifest().getItemsCount());
        assertEquals(published.size, version.getManifest().getSizeBytes());
        // An empty sha256 makes the manifest invalid, giving the error bad_manifest. A base with
        // no published file gives NO_FILE.
        published.sha256 = "";
        assertEquals("bad_manifest", NomenclatureSyncApi.INSTANCE.fetchVersion(menu, base).getError());
        assertEquals(NomenclatureSyncApi.Status.NO_FILE, NomenclatureSyncApi.INSTANCE.fetchVersion(menu, "other").getStatus());
        // The base is the path segment before "hs" in the server address, else the QR's base.
        assertEquals("base_x", NomenclatureSyncApi.INSTANCE.ownBaseRef("http://h:80/base_x/hs/tsd?x=1", "qr"));
        // With no segment before "hs", the QR's base is used after trimming.
        assertEquals("qr", NomenclatureSyncApi.INSTANCE.ownBaseRef("http://h/hs/tsd", " qr "));
    }

    /** Picks the file (its text) in the system picker that "import" opens. */
    private static void pick(Activity reference, String text) {
        reference.findViewById(R.id.btn_select_from_list).performClick();
        Intent picker = shadowOf(reference).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The URI differs per text through its hash, and the resolver serves the text's UTF-8
        // bytes for it.
        Uri uri = Uri.parse("content://picked/" + text.hashCode());
        shadowOf(reference.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // Delivers the result as if the user chose the file. Idling the looper runs the import so
        // its toast is there when this returns.
        shadowOf(reference).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void referenceImportsAPickedFileAndSearches() {
        NomenclatureReferenceActivity reference = openReference();
        // Four files are tried in turn: not JSON, schema 2, schema 1 with no items, then a built
        // file. Each error text is wrapped in reference_import_error.
        pick(reference, "{not json");
        assertEquals(reference.getString(R.string.reference_import_error, reference.getString(R.string.reference_bad_file)),
                ShadowToast.getTextOfLatestToast());
        pick(reference, "{\"schema_version\": 2, \"items\": [{}]}");
        assertEquals(reference.getString(R.string.reference_import_error, reference.getString(R.string.reference_bad_schema)),
                ShadowToast.getTextOfLatestToast());
        pick(reference, "{\"schema_version\": 1, \"items\": []}");
        assertEquals(reference.getString(R.string.reference_import_error, reference.getString(R.string.reference_empty_file)),
                ShadowToast.getTextOfLatestToast());
        pick(reference, SyncRoutes.build(server.state(), server.state().seed.provisioning.base));
        assertEquals(reference.getString(R.string.reference_imported, "4"), ShadowToast.getTextOfLatestToast());
        ListView list = reference.getBinding().getListView();
        assertEquals(4, list.getAdapter().getCount());
        // Search ignores case: "КЛЕЙ" leaves one item. The looper is advanced 300 ms before
        // counting, to let any delayed filtering run.
        reference.getBinding().getSearchField().setText("КЛЕЙ");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, list.getAdapter().getCount());
        // A Latin query also narrows the list, to one item.
        reference.getBinding().getSearchField().setText("vvg");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void itemCardCreatesAndPrintsSeries() throws Exception {
        NomenclatureReferenceActivity reference = openReference();
        sync(reference, reference.getString(R.string.reference_imported, "4"));
        // Row 1 opens the item card, which lists 2 series and shows barcode 4601234500024.
        reference.getBinding().getListView().performItemClick(null, 1, 1);
        Activity card = AppFlow.next(reference);
        ListView series = card.findViewById(R.id.list);
        assertEquals(2, series.getAdapter().getCount());
        assertTrue(AppStart.texts(card).toString().contains("4601234500024"));

        // Printing with neither a series nor a spec is refused with a toast.
        card.findViewById(R.id.btnPrintQty).performClick();
        AppFlow.enter(null);
        assertEquals(card.getString(R.string.err_need_series_or_spec), ShadowToast.getTextOfLatestToast());
        try (LabelPrinter printer = AppFlow.printer(card)) {
            card.findViewById(R.id.btnPrintQty).performClick();
            ((EditText) AppFlow.dialog().findViewById(R.id.etSeriesNumber)).setText("KM-2412");
            ((EditText) AppFlow.dialog().findViewById(R.id.etSeriesExpiration)).setText("2026-12-31");
            // A number and an expiration create the series on the server. The card's list grows to
            // 3, and the last seeded series is KM-2412.
            AppFlow.enter(null);
            AppFlow.until(() -> series.getAdapter().getCount() == 3);
            assertEquals("KM-2412", server.state().seed.series.get(server.state().seed.series.size() - 1).number);
            // Printing asks for the number of copies first, since the prompt is on by default
            // here.
            copies("3");
            AppFlow.printFirstSize();
            assertTrue(printer.awaitJobs(1, 5000));
        }
    }

    /** Answers the copies question that printing asks first (the default). */
    private static void copies(String count) {
        // Waits for a showing dialog that has an input field before typing, so the count goes into
        // the copies question.
        AppFlow.until(() -> AppFlow.dialog() != null && AppFlow.dialog().isShowing() && AppFlow.field() != null);
        AppFlow.enter(count);
    }

    @Test
    public void seriesSearchFindsByNumberOrGuidAndPrints() throws Exception {
        Activity search = AppFlow.menuEntry(menu, R.id.tab_home, R.string.title_series_search);
        EditText input = search.findViewById(R.id.editText);
        try (LabelPrinter printer = AppFlow.printer(search)) {
            // One match prints at once; a number that two nomenclatures use lists both, a tap prints.
            AppFlow.scan("series:e5000000-0000-4000-8000-000000000003");
            copies("1");
            AppFlow.printFirstSize();
            assertTrue(printer.awaitJobs(1, 5000));
            // The lower-case number matches series of two nomenclatures, so both are listed, and
            // tapping the second prints it.
            input.setText("km-2405");
            search.findViewById(R.id.acceptButton).performClick();
            ListView list = search.findViewById(R.id.list);
            AppFlow.until(() -> list.getAdapter().getCount() == 2);
            list.performItemClick(null, 1, 1);
            copies("2");
            AppFlow.printFirstSize();
            assertTrue(printer.awaitJobs(2, 5000));
        }
        // A number with no match shows the not-found text on the screen.
        input.setText("NO-SUCH");
        search.findViewById(R.id.acceptButton).performClick();
        AppFlow.until(() -> AppStart.texts(search).contains(search.getString(R.string.series_search_not_found)));
    }
}
