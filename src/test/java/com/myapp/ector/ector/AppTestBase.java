package com.myapp.ector.ector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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
        final Process backend = new ProcessBuilder("python3", "stubs/backend/server.py").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
}
