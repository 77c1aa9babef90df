/*
 * Tests the new-reservation form: its action bar and menu, the navigation drawer, the zone and
 * terminal pickers, the date and time dialogs, the accepted time window, and the checks behind the
 * continue button. It also checks the values that button passes to the price screen. Each test
 * starts a fresh form with launch(), which loads the zones from the backend. The chosen ids are
 * read back from NouvelleReservationActivity's static arrays, so they outlive any single form.
 * optionsMenu and settle replace what a device would do by drawing frames.
 */
package com.myapp.ector.ector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FormTest extends AppTestBase {

    private static Menu optionsMenu(NouvelleReservationActivity form) {
        // The PopupMenu only supplies an empty Menu to fill; it is never shown.
        Menu menu = new PopupMenu(form, form.findViewById(R.id.container)).getMenu();
        // Calling onCreateOptionsMenu directly shows which items the activity would add at this
        // moment.
        form.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Lets the drawer's slide run to its end; Robolectric draws no frame that would drive it. */
    private static void settle(DrawerLayout drawer) {
        // Advances the main looper's clock by a second so the drawer's posted work runs;
        // computeScroll then moves the drawer to the end of its slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
    }

    @Test
    public void startShowsActionBarAndMenuAndLoadsTheZonesBehindAProgressDialog() {
        NouvelleReservationActivity form = launch();

        assertEquals("Nouvelle réservation", form.getSupportActionBar().getTitle().toString());
        assertNotNull(optionsMenu(form).findItem(R.id.action_settings));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The first dialog shown in the test is the loading dialog.
        ProgressDialog loading = (ProgressDialog) shown.get(0);
        assertEquals("Chargement des données", shadowOf(loading).getMessage().toString());
        // Tasks run inline, so the zones are loaded and the dialog dismissed before launch
        // returns.
        assertFalse(loading.isShowing());
    }

    @Test
    public void drawerListsTheSectionsAndPutsTheChosenOneOnScreen() {
        NouvelleReservationActivity form = launch();
        DrawerLayout drawer = (DrawerLayout) form.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        // The activity adds its menu only while the drawer is closed; the drawer's open and close
        // callbacks make it rebuild the menu.
        assertNull("menu hidden while the drawer is open", optionsMenu(form).findItem(R.id.action_settings));

        ListView sections = (ListView) form.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(3, sections.getAdapter().getCount());
        assertEquals("Section 2", sections.getAdapter().getItem(1));
        // Position 1 picks the second section. The view argument can be null because the drawer's
        // listener never reads it.
        sections.performItemClick(null, 1, 1);
        settle(drawer);

        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // After the pick, the container holds a PlaceholderFragment and the title takes the chosen
        // section's name.
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NouvelleReservationActivity.PlaceholderFragment);
        assertNotNull(optionsMenu(form).findItem(R.id.action_settings));
        assertEquals("Section 2", form.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void zonePickersShowTheChoiceAndKeepItsId() {
        NouvelleReservationActivity form = launch();
        click(form, R.id.depart_zone);
        assertEquals("Lieu de départ", alertTitle());
        pick("Paris - Orly");
        assertEquals("Paris - Orly", text(form, R.id.depart_zone));
        // Slot 0 of the static array holds the picked zone's id, 2 for Paris - Orly here and 3 for
        // Lyon - Saint-Exupéry below.
        assertEquals(2, (int) NouvelleReservationActivity.departZoneId[0]);

        click(form, R.id.retour_zone);
        assertEquals("Lieu de retour", alertTitle());
        pick("Lyon - Saint-Exupéry");
        assertEquals("Lyon - Saint-Exupéry", text(form, R.id.retour_zone));
        assertEquals(3, (int) NouvelleReservationActivity.retourZoneId[0]);
    }

    @Test
    public void departureSpotListsTheZoneSpotsAndFillsBothSpots() {
        NouvelleReservationActivity form = launch();
        click(form, R.id.depart_zone);
        pick("Paris - Orly");
        click(form, R.id.retour_zone);
        pick("Paris - Orly");

        click(form, R.id.depart_spot);
        assertEquals("Terminal de départ", alertTitle());
        // With both zones on Paris - Orly, the departure spot lists that zone's terminals, and one
        // pick fills both spots with id 22.
        assertArrayEquals(new String[]{"Orly 1-2-3", "Orly 4"}, pickerItems());
        pick("Orly 4");
        assertEquals("Orly 4", text(form, R.id.depart_spot));
        assertEquals("Orly 4", text(form, R.id.retour_spot));
        assertEquals(22, (int) NouvelleReservationActivity.departSpotId[0]);
        assertEquals(22, (int) NouvelleReservationActivity.retourSpotId[0]);

        click(form, R.id.retour_zone);
        pick("Paris - Charles de Gaulle");
        // Once the return zone differs, the return spot has its own picker, with that zone's
        // terminals.
        click(form, R.id.retour_spot);
        assertEquals("Terminal de retour", alertTitle());
        pick("Terminal 3");
        assertEquals("Terminal 3", text(form, R.id.retour_spot));
        assertEquals(13, (int) NouvelleReservationActivity.retourSpotId[0]);
    }

    @Test
    public void spotWithoutZoneOpensTheZonePickerFirst() {
        NouvelleReservationActivity form = launch();
        // Tapping a spot before any zone is chosen opens the zone picker first, then the spot
        // picker for the zone just chosen.
        click(form, R.id.depart_spot);
        assertEquals("Lieu de départ", alertTitle());
        pick("Lyon - Saint-Exupéry");
        assertEquals("Terminal de départ", alertTitle());
        pick("Terminal 1");
        assertEquals("Lyon - Saint-Exupéry", text(form, R.id.depart_zone));
        assertEquals("Terminal 1", text(form, R.id.depart_spot));
        assertEquals(31, (int) NouvelleReservationActivity.departSpotId[0]);
    }

    @Test
    public void dateAndTimeDialogsShowTheChoiceAndKeepItsValue() {
        NouvelleReservationActivity form = launch();
        pickDate(form, R.id.depart_date, 2026, 12, 20);
        assertEquals("20/12/2026", text(form, R.id.depart_date));
        assertEquals("2026-12-20", NouvelleReservationActivity.departDateResa[0]);

        pickTime(form, R.id.depart_time, 9, 5);
        // Times show as hours and minutes joined by a capital H and are stored with seconds: 9:05
        // gives "09H05" and "09:05:00".
        assertEquals("09H05", text(form, R.id.depart_time));
        assertEquals("09:05:00", NouvelleReservationActivity.departTimeResa[0]);

        // A picker open while the screen turns is closed with it; the new screen's pickers still work.
        for (int field : new int[]{R.id.retour_date, R.id.retour_time}) {
            click(form, field);
            // recreate replaces the activity with a new instance, as a rotation would, so form
            // must be taken from its result.
            form = launched.recreate().get();
            idle();
            assertFalse(latestAlert().isShowing());
        }
        pickTime(form, R.id.retour_time, 18, 0);
        assertEquals("18H00", text(form, R.id.retour_time));
    }

    @Test
    public void timesOutsideFiveThirtyToTwentyThreeThirtyAreRefused() {
        NouvelleReservationActivity form = launch();
        // Each refused time is tried right after a valid 12:00, so an unchanged "12H00" proves the
        // refused time was not kept.
        int[][] refused = {{5, 29}, {4, 45}, {23, 31}};
        for (int[] t : refused) {
            pickTime(form, R.id.retour_time, 12, 0);
            pickTime(form, R.id.retour_time, t[0], t[1]);
            assertEquals("Heure invalide", alertTitle());
            assertEquals("12H00", text(form, R.id.retour_time));
        }
        // The limits themselves, 05:30 and 23:30, are accepted.
        pickTime(form, R.id.retour_time, 5, 30);
        assertEquals("05H30", text(form, R.id.retour_time));
        pickTime(form, R.id.retour_time, 23, 30);
        assertEquals("23H30", text(form, R.id.retour_time));
    }

    @Test
    public void continueRefusesAMissingFieldAndAReturnBeforeTheDeparture() {
        NouvelleReservationActivity form = filledForm();
        click(form, R.id.depart_zone);
        click(form, R.id.ButtonNouvelleReservation1);
        assertEquals("Informations manquantes", alertTitle());

        form = filledForm();
        // A return on 19 December falls before the 20 December departure, so continue refuses and
        // starts nothing.
        pickDate(form, R.id.retour_date, 2026, 12, 19);
        click(form, R.id.ButtonNouvelleReservation1);
        assertEquals("Dates invalides", alertTitle());
        assertNull(shadowOf(form).getNextStartedActivity());

        // A new form after that booking shows no dates, though the earlier ones are still kept.
        form = placesChosen(launch());
        click(form, R.id.ButtonNouvelleReservation1);
        assertEquals("Informations manquantes", alertTitle());
    }

    @Test
    public void continueOpensThePriceScreenWithTheChosenValues() {
        NouvelleReservationActivity form = filledForm();
        click(form, R.id.ButtonNouvelleReservation1);

        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(NouvelleReservationActivityPrix.class.getName(), intent.getComponent().getClassName());
        // Each leg's date and time are joined with a space into one datetime string.
        assertEquals("2026-12-20 09:05:00", intent.getStringExtra("aller_date"));
        assertEquals("2026-12-27 18:00:00", intent.getStringExtra("retour_date"));
        assertEquals(1, intent.getIntExtra("aller_zone", 0));
        assertEquals(1, intent.getIntExtra("retour_zone", 0));
        // Terminal 2E has id 12 on both legs, because the departure pick fills both spots.
        assertEquals(12, intent.getIntExtra("aller_terminal", 0));
        assertEquals(12, intent.getIntExtra("retour_terminal", 0));
        assertEquals("Terminal 2E", intent.getStringExtra("aller_terminal_nom"));
        assertEquals("Terminal 2E", intent.getStringExtra("retour_terminal_nom"));

        // Back from the price screen, the form continues as it stands.
        launched.pause().stop().restart().resume();
        // Only lifecycle calls run and the activity is not recreated, so the form keeps every
        // field it had.
        idle();
        click(form, R.id.ButtonNouvelleReservation1);
        assertEquals(1, shadowOf(form).getNextStartedActivity().getIntExtra("retour_zone", 0));
    }
}
