/*
 * Checks that the form starts with the zones loaded: after the activity is built and the main
 * looper drained, the departure zone picker must list three zones in order. shownTexts walks the
 * view tree depth first and prints the visible, non-empty texts in brackets as a record of the
 * first screen; it asserts nothing.
 */
package com.myapp.ector.ector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherLoadsTheZonesIntoItsPicker() {
        NouvelleReservationActivity activity = Robolectric.buildActivity(NouvelleReservationActivity.class).setup().get();
        idle();
        // Prints only; the test's outcome rests on the picker check below.
        System.out.println("First screen: " + shownTexts(activity.getWindow().getDecorView()));

        click(activity, R.id.depart_zone);
        assertEquals("Lieu de départ", alertTitle());
        assertArrayEquals(new String[]{"Paris - Charles de Gaulle", "Paris - Orly", "Lyon - Saint-Exupéry"}, pickerItems());
    }

    /** What a person sees on the screen: the visible texts, in order. */
    private static String shownTexts(View view) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            return t.length() > 0 ? "[" + t + "] " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
