/*
 * Starts activities the way Android would after a user's tap, using Robolectric. launch takes the
 * package's launcher intent, start builds each activity up to resumed, and follow keeps opening
 * whatever the current screen started until nothing is pending. nextStarted is the one place where
 * started intents are read, first from the screen's shadow and then from the application's, and
 * each read consumes the intent. texts collects the visible texts, both for the printed screen log
 * and for the tests' assertions.
 */
package com.renvotro.tsd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as a user would: the manifest's launcher intent, then each screen the shown one starts. */
final class AppStart {

    private AppStart() {
    }

    /** Launches the app and returns the screen that ends up showing. */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // follow is needed because the launcher activity may start another screen at once, as on a
        // fresh install where it ends on provisioning.
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /** Creates, starts and resumes the activity that the intent names; prints the screen and its texts. */
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, postCreate and resume and makes the window visible. The
            // looper is idled afterwards, so work posted during those calls is done before the
            // screen is returned.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            // Prints each screen with its texts, so a failed test's output shows the path the app
            // took.
            System.out.println("[screen] " + cls.getSimpleName() + " " + texts(activity));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the activities that the screen (or the app context) starts, to the last one, each covering the one before. */
    static Activity follow(Activity screen) {
        Intent next;
        while ((next = nextStarted(screen)) != null) {
            // open pauses and stops each screen before starting the next, so only the last one is
            // left resumed.
            screen = AppFlow.open(screen, next);
        }
        return screen;
    }

    /** The next activity intent started by the screen or through the application context, if any. */
    static Intent nextStarted(Activity screen) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The screen's own starts are checked first; starts made through the application context
        // are queued on the application's shadow instead.
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts of the screen's visible TextViews (buttons included), in layout order. */
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under the view (a dialog's decor view, say). */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so this check comes before the
        // recursion. Empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
