package com.renvotro.tsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.renvotro.tsd.stub.WarehouseServer;
import com.renvotro.tsd.update.UpdateManifest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import util.FileUtils;

/** App updates from the update server's stand-in (stubs/server UpdateRoutes, package in stubs/update/). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JsonObject published;
    private int installed;

    @Before
    public void start() throws Exception {
        published = server.state().seed.update;
        installed = (int) app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        published.addProperty("version_code", installed + 1);
    }

    /** Waits for an update offer other than the one given and returns it. */
    private static AlertDialog offer(Dialog shown) {
        AppFlow.until(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void toast(String text) {
        AppFlow.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void checkByHand(Activity menu) {
        menu.findViewById(R.id.tab_profile).performClick();
        AppFlow.entry(menu, R.string.menu_check_update).performClick();
    }

    @Test
    public void checkDownloadsThePackageAndOpensTheInstaller() throws IOException {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity menu = AppFlow.toMenu(server);
        // The menu's start offers the newer version; the user puts it off, then checks by hand.
        AlertDialog first = offer(null);
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        checkByHand(menu);
        assertEquals(menu.getString(R.string.update_checking), ShadowToast.getTextOfLatestToast());
        AlertDialog again = offer(first);
        assertEquals("Печать этикеток", ((TextView) again.findViewById(android.R.id.message)).getText().toString());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog download = ShadowDialog.getLatestDialog();

        Intent install = AppFlow.nextIntent(menu);
        ProgressBar bar = (ProgressBar) AppFlow.find(download.getWindow().getDecorView(), ProgressBar.class);
        assertEquals(100, bar.getProgress());
        assertEquals(menu.getString(R.string.menu_update_button) + " 100%", ((TextView) ((ViewGroup) bar.getParent()).getChildAt(0)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(menu.getExternalFilesDir(null), "update-" + (installed + 1) + ".apk");
        assertEquals("content://com.renvotro.tsd.files/updates/" + apk.getName(), install.getData().toString());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update/tsd-1.0.apk")), Files.readAllBytes(apk.toPath()));
        assertEquals(menu.getString(R.string.update_downloaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedUpdatesBadChecksumsAndNoNewerVersion() {
        published.addProperty("min_version_code", installed + 1);
        published.addProperty("sha256", "0123");
        Activity menu = AppFlow.toMenu(server);
        // Below the minimum version the offer can't be put off: its other button leaves the app.
        AlertDialog forced = offer(null);
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(menu.getString(R.string.exit_confirm), forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Without the grant to install packages the user is sent to the settings and offered it again.
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, AppFlow.nextIntent(menu).getAction());
        AlertDialog again = offer(forced);
        // A package whose SHA-256 differs from the manifest's is deleted, and the update offered again.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(menu.getString(R.string.update_cancelled));
        offer(again);
        assertFalse(new File(menu.getExternalFilesDir(null), "update-" + (installed + 1) + ".apk").exists());

        // The installed version or none published: nothing to update.
        published.addProperty("version_code", installed);
        checkByHand(menu);
        toast(menu.getString(R.string.error_no_updates));
        server.state().seed.update = null;
        ShadowToast.reset();
        checkByHand(menu);
        toast(menu.getString(R.string.error_no_updates));
        assertEquals("", new app.prefs.TsdPrefs(app).getPrefs().getString("update_latest_json", null));
    }

    @Test
    public void manifestIsReadFromItsJson() {
        UpdateManifest m = FileUtils.INSTANCE.parseManifest("{\"version_code\": 7, \"version_name\": \"7.1\", \"apk_file\": \"a.apk\","
                + " \"sha256\": \"ab\", \"size_bytes\": 10, \"notes\": null, \"min_version_code\": 5}");
        assertEquals(new UpdateManifest(7, "7.1", "a.apk", "ab", 10, "", 5), m);
        assertEquals(new UpdateManifest(0, "", "", "", 0, "", 0), FileUtils.INSTANCE.parseManifest("{}"));
        assertNull(FileUtils.INSTANCE.parseManifest("[1]"));
        assertNull(FileUtils.INSTANCE.parseManifest(""));
    }
}
