package com.jalvotra.hotel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.jalvotra.hotel.util.TransparentProgressDialog;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: drives the screens as a user does and waits for their requests to the booking server. */
public class Screens {

    /**
     * Filled only by start; screens built some other way get null from controller.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** Starts the screen the way the app starts it, and lets it settle. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        // Runs what onCreate and onResume posted before the screen is handed back.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The lifecycle of a screen that start or follow opened. */
    public static ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Starts the screen that the last click asked for. */
    public static Activity follow(Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return start(expected, next);
    }

    /** Runs the main looper (and so the AsyncTasks' results) until the condition holds, 15 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 15 s from now; the condition is tried again every 50 ms until then.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled before each check, so a result posted by an AsyncTask is
            // delivered before it is tested.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still succeeds.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The message of the newest alert (the app's MessageDialog), or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert is returned even after it is dismissed, so this can be an older
        // message.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the app from the launcher, as a user does, and waits until it has stored the hotel config. */
    public static MainActivity launchApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.jalvotra.hotel");
        MainActivity main = start(MainActivity.class, launch);
        SharedPreferences prefs = main.getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);
        // The stored keyid stays "" until the config request has answered.
        waitFor("the hotel config", () -> !prefs.getString("keyid", "").isEmpty());
        return main;
    }

    /** Picks an item of MainActivity's drawer. */
    public static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** The shown TextView under root whose text is exactly text, or null. */
    public static TextView findText(View root, String text) {
        // isShown also requires every ancestor to be visible, so a hidden match is passed over.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the screen (or the dialog on top of it) shows text, and returns its view. */
    public static TextView waitForText(Activity activity, String text) {
        // A one-element array, because the lambda can only capture effectively final locals.
        TextView[] found = new TextView[1];
        waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog is searched first, so its button wins over the same text on the screen
            // behind it.
            if (dialog != null && dialog.isShowing()) found[0] = findText(dialog.getWindow().getDecorView(), text);
            if (found[0] == null) found[0] = findText(activity.getWindow().getDecorView(), text);
            return found[0] != null;
        });
        return found[0];
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The intent of the next screen the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The home screen a finished booking goes back to, opened once the launcher has set the app up. */
    public static HomeActivity openHome() {
        launchApp();
        // The MainActivity is left open; only its stored config is needed here.
        return start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** The list row (the AdapterView's child) that holds view. */
    public static View rowOf(View view) {
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** Turns the device while the screen is up, as a user does; the screen is recreated unless it handles the turn. */
    public static void turn(Activity activity) {
        // A copy, so the activity's own configuration stays unchanged until the change is applied.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        // Anything other than landscape, undefined included, becomes landscape.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The activity must have been opened by start or follow, or controller returns null here.
        controller(activity).configurationChange(turned);
        ShadowLooper.idleMainLooper();
    }

    /** Whether a screen's loading overlay (TransparentProgressDialog) is up. */
    public static boolean loading() {
        // Shown dialogs include ones dismissed since, hence the isShowing check.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof TransparentProgressDialog && d.isShowing());
    }

    /**
     * Opens a screen and closes it (as the system does) while its request is still out, then lets the answer arrive:
     * the loading dialog must go with the screen, and the answer must not break the app.
     */
    public static void closeWhileLoading(Supplier<ActivityController<?>> open) throws InterruptedException {
        // answer holds back the screen's request; answered tells when the request's work has
        // finished.
        CountDownLatch answer = new CountDownLatch(1), answered = new CountDownLatch(1);
        // This task takes the serial executor until answer is counted down, so any AsyncTask the
        // screen starts waits in the queue behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            // The screen is destroyed while its request is still queued, and its loading dialog
            // must already be gone.
            open.get().destroy();
            if (loading()) fail("loading dialog left on a closed screen");
        } finally {
            // In finally, so a failure above still frees the executor; otherwise the AsyncTasks of
            // later tests would never run.
            answer.countDown();
        }
        // The serial executor runs tasks in order, so this runs only after the screen's queued
        // work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        answered.await();
        // Delivers the result to the destroyed screen on the main looper, where a crash would
        // surface.
        ShadowLooper.idleMainLooper();
    }

    /** Taps a view and lets what it posts (a dialog button's handler, for one) run. */
    public static void tap(View view) {
        // A dialog button posts its handler, so the click alone has no effect until the looper
        // runs.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
