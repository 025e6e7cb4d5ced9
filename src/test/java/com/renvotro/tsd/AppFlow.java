/*
 * Drives the app under Robolectric the way a user and the handheld scanner would. Scans arrive as
 * broadcasts, and every wait idles the main looper until a condition holds, failing after ten
 * seconds. Screen changes go through nextIntent and open: they read the intent the current
 * activity started, take that activity through pause, stop and, if it is finishing, destroy, and
 * then build the next one with AppStart. launch first resets the static state of the networking,
 * session, badge and feedback-socket singletons, so each test starts like a fresh process.
 * toLogin, login, chooseWarehouse and toMenu chain these steps and must run in that order; the
 * dialog helpers all act on the dialog ShadowDialog saw last.
 */
package com.renvotro.tsd;

import android.app.Activity;
import android.app.Dialog;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.prefs.BadgeCounter;

import com.renvotro.tsd.net.FeedbackWsHub;
import com.renvotro.tsd.stub.LabelPrinter;
import com.renvotro.tsd.stub.WarehouseServer;

import java.io.IOException;
import java.nio.file.Files;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start path for the tests: scans as the hardware scanner sends them, waiting for the server
 * stand-in's answers, and launcher → provisioning → login → warehouse → menu.
 */
final class AppFlow {

    /** Иванов Сергей (mode "Склад") and Основной склад (addressed) of stubs/server-data.json. */
    static final String USER = "b2000000-0000-4000-8000-000000000001";
    /**
     * toMenu picks this warehouse, and the inventory tests read the server's stock by it.
     */
    static final String WAREHOUSE = "a1000000-0000-4000-8000-000000000001";
    /** Сидоров Павел (mode "Производство") and the production unit Цех сборки. */
    static final String MASTER = "b2000000-0000-4000-8000-000000000003";
    static final String WORKSHOP = "a1000000-0000-4000-8000-000000000003";

    /**
     * Only static helpers; the class is never instantiated.
     */
    private AppFlow() {
    }

    /** A scan as the scanner sends it: broadcast com.obmeren.broadcast with the code in extra "data". */
    static void scan(String code) {
        // Sent through the application context, so the receiver that the current screen registered
        // gets it; idling the main looper runs onReceive before this method returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obmeren.broadcast").putExtra("data", code));
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper (OkHttp's answers arrive through it) until the condition holds. */
    static void until(BooleanSupplier condition) {
        // The ten-second limit is wall-clock time, not looper time. Each pass idles the main
        // looper once and sleeps 10 ms, so answers made on other threads can be posted to the main
        // thread in the meantime.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of hanging when the condition never holds, for example when a
            // list never gets rows.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the screen (or the app) to start the next activity and returns its intent. */
    static Intent nextIntent(Activity screen) {
        // A one-element array lets the lambda keep the intent it found, since a lambda can't
        // assign a local. Each poll consumes a started intent, so the intent that ends the wait is
        // the one returned.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = AppStart.nextStarted(screen)) != null);
        return next[0];
    }

    /**
     * Opens the intent from the screen as Android does: the screen is paused and stopped (its scan
     * receiver goes) and, when it finished itself, destroyed.
     */
    static Activity open(Activity screen, Intent intent) {
        // The lifecycle calls go through the framework's Instrumentation, so the activity's own
        // onPause and onStop run. Without them the covered screen's scan receiver would stay
        // registered and also receive later scans.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        // Only a finishing screen is destroyed; a screen left on the back stack is only stopped,
        // so back can restart it later.
        if (screen.isFinishing()) instrumentation.callActivityOnDestroy(screen);
        return AppStart.start(intent);
    }

    /** The user comes back to a screen that another one covered: it restarts and resumes. */
    static void back(Activity screen) {
        // Reverses open: restart, start and resume, which registers the scan receiver again.
        // Idling then runs whatever the screen posts when it resumes.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
        instrumentation.callActivityOnResume(screen);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the next activity and opens it. */
    static Activity next(Activity screen) {
        return open(screen, nextIntent(screen));
    }

    /** Waits until the screen's list (of users, warehouses...) has rows. */
    static void listLoaded(Activity screen, int listId) {
        // The list view is looked up once, but its adapter is read on every poll, because the
        // screen may set it only after its data arrives.
        ListView list = screen.findViewById(listId);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    /**
     * Launches the app as a fresh process would start: the HTTP client that ApiClient builds once per
     * process (bound to the first application), SessionHealer's throttle and running heal, the badge
     * counts and the feedback socket and its listeners are dropped first.
     * Retrofit picks its callback thread by the VM's name: it is loaded under Android's, so that, as
     * on a device, callbacks run on the main thread.
     */
    static Activity launch() {
        try {
            // retrofit2.Platform picks its platform when the class initializes. Forcing that to
            // happen while java.vm.name reads Dalvik makes it choose the Android platform and its
            // main-thread callback executor. Class.forName runs the initializer only the first
            // time, so later launches keep the platform already chosen.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform", true, AppFlow.class.getClassLoader());
            } finally {
                // Restored in finally, so the rest of the run sees the real VM name even if
                // loading fails.
                System.setProperty("java.vm.name", vm);
            }
            // authClient and services are static caches of ApiClient. Clearing them makes the next
            // request build a new client for this test's Application instead of reusing one bound
            // to an earlier test's.
            Class<?> apiClient = Class.forName("com.renvotro.tsd.net.ApiClient");
            Field client = apiClient.getDeclaredField("authClient");
            client.setAccessible(true);
            client.set(null, null);
            Field services = apiClient.getDeclaredField("services");
            services.setAccessible(true);
            ((Map<?, ?>) services.get(null)).clear();
            // Zeroing lastAttemptMs and clearing inFlight lets SessionHealer start a heal at once
            // instead of treating it as throttled or already running.
            Field lastAttempt = Class.forName("com.renvotro.tsd.net.SessionHealer").getDeclaredField("lastAttemptMs");
            lastAttempt.setAccessible(true);
            lastAttempt.setLong(null, 0L);
            Field inFlight = lastAttempt.getDeclaringClass().getDeclaredField("inFlight");
            inFlight.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicBoolean) inFlight.get(null)).set(false);
            // The BadgeCounter singleton outlives tests. Its listeners from earlier activities are
            // dropped, and its last key and its burst and pending-refresh flags are reset.
            BadgeCounter badges = BadgeCounter.INSTANCE;
            badges.getListeners().clear();
            badges.setLastKey("");
            badges.setBurstInFlight(false);
            badges.setPendingRefresh(false);
            // The hub's static listener list still holds listeners from earlier tests' activities.
            // It is cleared, and both stop calls drop the socket of an earlier test.
            Field hubListeners = FeedbackWsHub.class.getDeclaredField("listeners");
            hubListeners.setAccessible(true);
            ((List<?>) hubListeners.get(null)).clear();
            FeedbackWsHub.INSTANCE.stopDelayed();
            FeedbackWsHub.INSTANCE.stopIfBackground();
        } catch (ReflectiveOperationException e) {
            // A field that is renamed or missing fails the test here instead of leaving stale
            // state behind.
            throw new AssertionError(e);
        }
        return AppStart.launch();
    }

    /** From the launcher to the login screen: provisioning with the server's admin QR (the maker's services: the server too). */
    static Activity toLogin(WarehouseServer server) {
        // Points the app's service address at the test server; it is set before launch so that
        // provisioning reads it.
        System.setProperty("tsd.service.origin", server.url());
        Activity provisioning = launch();
        // The admin QR is scanned on the provisioning screen; next then waits for the screen that
        // provisioning starts.
        scan(server.adminQr());
        return next(provisioning);
    }

    /** From the login screen to the warehouse choice: scans the user's login QR. */
    static Activity login(Activity login, String userGuid) {
        // The login code is scanned only once the user list has rows, so the screen has its users
        // when it handles the scan.
        listLoaded(login, R.id.list);
        scan("login:" + userGuid);
        return next(login);
    }

    /** From the warehouse choice to the menu: scans the warehouse's QR. */
    static Activity chooseWarehouse(Activity warehouses, String warehouseGuid) {
        listLoaded(warehouses, R.id.listView);
        scan("store:" + warehouseGuid);
        return next(warehouses);
    }

    /** A label printer stand-in on 127.0.0.1, set as the app's network printer. */
    static LabelPrinter printer(Activity screen) throws IOException {
        // Port 0 lets the printer bind any free port, and the port it got is then stored in
        // preferences. commit writes synchronously, so the screen reads the printer settings at
        // once.
        LabelPrinter printer = LabelPrinter.start(0, Files.createTempFile("labels", ".bin"));
        screen.getSharedPreferences("renvotro_tsd_prefs", 0).edit()
                .putString("label_printer_ip", "127.0.0.1").putInt("label_printer_port", printer.port()).commit();
        return printer;
    }

    /** The shown dialog's text field. */
    static EditText field() {
        // Throws ClassCastException or NullPointerException when the latest dialog has no
        // EditText.
        return (EditText) find(dialog().getWindow().getDecorView(), EditText.class);
    }

    /** In the shown label-size dialog: the first size, then Print. */
    static void printFirstSize() {
        // Waits for a showing AlertDialog that has a list. The instanceof check runs first, so the
        // cast in dialog() can't fail here. choose(0) then taps the first row, and enter(null)
        // presses the positive button without typing.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing() && dialog().getListView() != null);
        choose(0);
        enter(null);
    }

    /** Launcher → provisioning → login (USER) → warehouse (WAREHOUSE) → the menu activity. */
    static Activity toMenu(WarehouseServer server) {
        // Reads inside out: provisioning, then login as USER, then WAREHOUSE chosen, returning the
        // menu.
        return chooseWarehouse(login(toLogin(server), USER), WAREHOUSE);
    }

    /** The entry of the menu's shown section whose text starts with the string. */
    static View entry(Activity menu, int title) {
        // Rows match by prefix of the resolved title string, so a row whose text goes on past the
        // title still matches, and the first match wins. Every child of menuEntries is cast to
        // TextView.
        ViewGroup list = menu.findViewById(R.id.menuEntries);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().startsWith(menu.getString(title))) return row;
        }
        // The failure message lists the screen's visible texts, to show what was there instead.
        throw new AssertionError("no entry " + menu.getString(title) + " in " + AppStart.texts(menu));
    }

    /**
     * Taps the menu's tab, then its entry titled [title]; returns the screen that the entry opens.
     * A menu that an earlier screen covered is come back to first.
     */
    static Activity menuEntry(Activity menu, int tab, int title) {
        // open only stopped a menu that a later screen covered. It is brought back first, so the
        // clicks and next act on a resumed activity.
        if (!((LifecycleOwner) menu).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) back(menu);
        // Tapping the tab first puts that section's rows into menuEntries, where entry then
        // searches.
        menu.findViewById(tab).performClick();
        entry(menu, title).performClick();
        return next(menu);
    }

    /** The dialog shown last. */
    static AlertDialog dialog() {
        // The cast fails when the latest dialog is not an AndroidX AlertDialog; enter and opens
        // use the plain Dialog type so they work with either kind.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Scans the code and waits for the dialog that it opens. */
    static void scanToDialog(String code) {
        // Compares by identity with the dialog shown before the scan, so an earlier dialog still
        // on screen doesn't count as the new one.
        AlertDialog before = dialog();
        scan(code);
        until(() -> dialog() != before && dialog().isShowing());
    }

    /** Types the text into the shown dialog's field (none: leaves it) and confirms the dialog (either AlertDialog). */
    static void enter(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // With null text the field is left as it is. button1 is the positive button of both the
        // platform and the AndroidX AlertDialog.
        if (text != null) ((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText(text);
        d.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view of the type in the tree. */
    static View find(View v, Class<?> type) {
        // Depth-first and pre-order: the view itself is checked first, then its children in index
        // order. Returns null when nothing in the tree matches.
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Does the action and waits for a dialog other than the one shown before it. */
    static Dialog opens(Runnable action) {
        // Like scanToDialog but for any action. It returns the new dialog, so the caller can keep
        // acting on it.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the list in the dialog shown last. */
    static void choose(int row) {
        // The null view passes the row as both position and id; idling lets the dialog's click
        // handler run.
        dialog().getListView().performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the toast with the text. */
    static void toast(String expected) {
        // Only the latest toast is compared, so a toast that is replaced before a poll reads it is
        // never seen.
        until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The view's current text; the cast throws if the id is not a TextView on the screen.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
