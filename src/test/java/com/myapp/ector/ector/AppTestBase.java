/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test class, the backend
 * script is started unless port 8080 already answers. Each test runs AsyncTasks inline and
 * afterwards switches the payment gateway off. The helpers drive screens as a user would: click,
 * pick and the picker helpers go through real views and dialogs and then drain the main looper.
 * launch keeps the form's controller in launched for later lifecycle calls, and filledForm builds
 * on placesChosen and the date and time pickers.
 */
package com.myapp.ector.ector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against the backend stand-in (stubs/backend), started here when
 * nothing listens on its port yet. Background tasks run inline; idle() delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        if (listening()) {
            return;
        }
        // inheritIO sends the server's output to the test run's own output.
        final Process backend = new ProcessBuilder("python3", "stubs/backend/server.py").inheritIO().start();
        // The hook kills the server only when the test JVM exits, so later test classes in the
        // same run find the port open and reuse it.
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        // Polls every 100 ms, at most 100 times (about ten seconds). The method returns without
        // error even if the port never opens.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // A connection that opens means something listens; try-with-resources closes it at once.
        try (Socket s = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Before
    public void runTasksInline() {
        // A direct executor runs the background part inside execute, before it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Switches the backend stand-in's payment gateway on or off, on the host and port of api_url. */
    static void gateway(boolean accept) throws IOException {
        URL api = new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url));
        // Keeps api_url's protocol, host and port but replaces its path and query, so the switch
        // works whatever path api_url carries.
        URL url = new URL(api.getProtocol(), api.getHost(), api.getPort(), "/stand-in/gateway?accept=" + (accept ? 1 : 0));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request, and any status other than 200 fails the calling test.
        if (connection.getResponseCode() != 200) {
            throw new IOException("gateway not switched: " + connection.getResponseCode());
        }
        connection.disconnect();
    }

    /** Runs action with the network down: every request goes through a proxy that nothing answers. */
    static void offline(Runnable action) {
        // Port 1 on the local host refuses connections, so requests fail quickly instead of
        // waiting for a timeout.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        System.setProperty("http.nonProxyHosts", "");
        try {
            action.run();
        } finally {
            // The properties are cleared even when action throws, so a failed assertion does not
            // leave later tests offline.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @After
    public void refusePayments() throws IOException {
        // Runs after every test, so a test that switched the gateway on cannot affect the next
        // one.
        gateway(false);
    }

    /**
     * Starts cls with intent while its load is held back and destroys it: the load's dialog goes
     * with the screen, and the load, let finish then, touches nothing.
     */
    static void assertLoadDroppedWithScreen(Class<? extends Activity> cls, Intent intent) {
        List<Runnable> pending = new ArrayList<>();
        // Tasks are collected instead of run, so the load is still pending when the screen is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // The held tasks run only after destroy, and idle then delivers their results to the gone
        // screen; an exception there fails the test.
        pending.forEach(Runnable::run);
        idle();
        // Restores inline execution for the rest of the calling test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs everything queued on the main looper, such as task results and click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of view id in a list row or any other view. */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** What the sign-in, which is not part of this app, leaves for a client. */
    static void signIn(String clientId, String hashkey) {
        RuntimeEnvironment.getApplication().getSharedPreferences("client", Context.MODE_PRIVATE).edit()
                .putString("client_id", clientId).putString("hashkey", hashkey).commit();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The title of the latest alert, whether plain or a custom view as the pickers have. */
    static String alertTitle() {
        View custom = shadowOf(latestAlert()).getCustomTitleView();
        return custom != null ? ((TextView) custom).getText().toString() : shadowOf(latestAlert()).getTitle().toString();
    }

    static String alertMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    static String[] pickerItems() {
        CharSequence[] items = shadowOf(latestAlert()).getItems();
        return Arrays.stream(items).map(CharSequence::toString).toArray(String[]::new);
    }

    /** Taps the entry of the latest picker that shows label. */
    static void pick(String label) {
        int index = Arrays.asList(pickerItems()).indexOf(label);
        if (index < 0) {
            throw new AssertionError(label + " not in " + Arrays.toString(pickerItems()));
        }
        shadowOf(latestAlert()).clickOnItem(index);
        idle();
    }

    /** Opens the date field's DateDialog and sets the date there; month from 1. */
    static void pickDate(Activity activity, int id, int year, int month, int day) {
        click(activity, id);
        DatePickerDialog dialog = (DatePickerDialog) latestAlert();
        // DatePickerDialog counts months from 0, hence month - 1.
        dialog.updateDate(year, month - 1, day);
        // Pressing the positive button hands the date to the dialog's listener, as a user's OK
        // would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the time field's TimeDialog and sets the time there. */
    static void pickTime(Activity activity, int id, int hour, int minute) {
        click(activity, id);
        TimePickerDialog dialog = (TimePickerDialog) latestAlert();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The controller of the form that launch() started last. */
    static ActivityController<NouvelleReservationActivity> launched;

    static NouvelleReservationActivity launch() {
        launched = Robolectric.buildActivity(NouvelleReservationActivity.class).setup();
        idle();
        return launched.get();
    }

    /** Chooses Paris - Charles de Gaulle, Terminal 2E, both ways, on form as a user would. */
    static NouvelleReservationActivity placesChosen(NouvelleReservationActivity form) {
        click(form, R.id.depart_zone);
        pick("Paris - Charles de Gaulle");
        click(form, R.id.retour_zone);
        pick("Paris - Charles de Gaulle");
        click(form, R.id.depart_spot);
        pick("Terminal 2E");
        return form;
    }

    /**
     * Fills the form as a user would: Paris - Charles de Gaulle, Terminal 2E, from 20/12/2026 at
     * 09:05 to 27/12/2026 at 18:00.
     */
    static NouvelleReservationActivity filledForm() {
        NouvelleReservationActivity form = placesChosen(launch());
        pickDate(form, R.id.depart_date, 2026, 12, 20);
        pickTime(form, R.id.depart_time, 9, 5);
        pickDate(form, R.id.retour_date, 2026, 12, 27);
        pickTime(form, R.id.retour_time, 18, 0);
        return form;
    }

    /** Builds and starts the activity that activity started last, as the system would. */
    static <T extends Activity> T next(Activity activity, Class<T> cls) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity also removes the intent from the queue, so each started activity
        // can be taken only once.
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("did not start " + cls.getSimpleName() + ": " + intent);
        }
        // setup carries the new activity through create, start, resume and visible, as a real
        // start would.
        T started = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return started;
    }
}
