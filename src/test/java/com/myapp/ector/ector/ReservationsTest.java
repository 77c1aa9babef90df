/*
 * Robolectric tests for the reservation screens, run signed in as client "1": the list rows, the
 * in-progress screen with and without an assigned valet, hiding another client's booking, help
 * dialogs and parent navigation across the three booking steps, and failed or abandoned loads.
 * Helpers from AppTestBase (signIn, idle, text, click, next, alertTitle, offline) drive each
 * screen. `row` and `inProgress` build the views that the assertions read. Started intents are
 * read back from Robolectric shadows.
 */
package com.myapp.ector.ector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class ReservationsTest extends AppTestBase {

    /**
     * Runs before every test, so a test that needs another client, such as
     * anotherClientsReservationShowsNothing, must sign in again itself.
     */
    @Before
    public void signInAsClient1() {
        signIn("1", "demo");
    }

    /**
     * Finds the adapter position whose Reservation.id_resa equals the parsed id and asks the
     * adapter for that row's view with a null convertView. The row is therefore built fresh from
     * the list's own adapter, and clicks on it reach whatever listeners the adapter sets. A
     * non-numeric id throws NumberFormatException from parseInt.
     */
    private static View row(Activity list, String id) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.reservationsListView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Reservation) adapter.getItem(i)).id_resa == Integer.parseInt(id)) {
                return adapter.getView(i, null, (ListView) list.findViewById(R.id.reservationsListView));
            }
        }
        // Also reached when the adapter is empty, so a list that never loaded fails here with the
        // id in the message.
        throw new AssertionError("reservation " + id + " not listed");
    }

    /**
     * Builds the detail screen with the same int "resa_id" extra that the list's arrow puts in its
     * intent (checked in the list test), runs setup() and then idle() before handing the activity
     * back.
     */
    private static ReservationEnCoursActivity inProgress(int resaId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservationEnCoursActivity.class).putExtra("resa_id", resaId);
        ReservationEnCoursActivity activity = Robolectric.buildActivity(ReservationEnCoursActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void myReservationsListsTheTripsAndOpensThoseInProgress() {
        Activity list = Robolectric.buildActivity(MesReservationsActivity.class).setup().get();
        idle();

        View current = row(list, "102");
        assertEquals("Voiturier attribué", text(current, R.id.resa_title));
        // The cast means a background of any other Drawable type fails with ClassCastException
        // instead of an assertion message.
        assertEquals(Color.rgb(255, 207, 1), ((ColorDrawable) current.findViewById(R.id.resa_title).getBackground()).getColor());
        assertEquals("Aller : Mar. 20 Octobre", text(current, R.id.allerDateViewHisto));
        assertEquals("Prise en charge : 06H00", text(current, R.id.allerTextViewHisto));
        assertEquals("Orly 4", text(current, R.id.allerTextViewHisto2));
        assertEquals("Retour : Sam. 24 Octobre", text(current, R.id.retourDateViewHisto));
        assertEquals("Restitution : 18H40", text(current, R.id.retourTextViewHisto));
        assertEquals("Orly 1-2-3", text(current, R.id.retourTextViewHisto2));
        assertEquals("TOTAL T.T.C : 100.00€", text(current, R.id.histo_prix));
        current.findViewById(R.id.arrow).performClick();
        // getNextStartedActivity takes the intent off the application's queue, so the null check
        // after the finished row's click sees only starts made after this point.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReservationEnCoursActivity.class.getName(), opened.getComponent().getClassName());
        // The default of 0 makes a missing extra fail against 102 instead of throwing.
        assertEquals(102, opened.getIntExtra("resa_id", 0));

        // Row 105 is a finished trip: its title has no background, its arrow is blank, and
        // clicking the arrow starts nothing.
        View finished = row(list, "105");
        assertNull(finished.findViewById(R.id.resa_title).getBackground());
        assertEquals("", text(finished, R.id.arrow));
        finished.findViewById(R.id.arrow).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void beforeAValetIsAssignedTheValetBlockIsHidden() {
        ReservationEnCoursActivity departure = inProgress(101);
        assertEquals(View.GONE, departure.findViewById(R.id.toHide).getVisibility());
        assertEquals("Votre voiturier Valetto vous sera attribué la veille au soir de votre départ.", text(departure, R.id.voiturierText));
        assertEquals("Il vous attendra le Lun. 02 Novembre, 07H30 à Terminal 2E pour prendre en charge votre véhicule", text(departure, R.id.resaTexte1));

        // Reservation 103 is a return leg, so the wording says the valet returns the car
        // ("restituer") rather than collecting it ("prendre en charge").
        ReservationEnCoursActivity back = inProgress(103);
        assertEquals(View.GONE, back.findViewById(R.id.toHide).getVisibility());
        assertEquals("Il vous attendra le Sam. 17 Octobre, 12H00 à Terminal 2 pour vous restituer votre véhicule", text(back, R.id.resaTexte1));
    }

    /**
     * NATIVE graphics mode makes the Bitmap hold real drawn pixels, so the per-pixel alpha checks
     * below can see the rounding.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withAValetTheCustomerCanCallOrTextHimAndSeesHisRoundedPhoto() {
        ReservationEnCoursActivity departure = inProgress(102);
        assertEquals(View.VISIBLE, departure.findViewById(R.id.toHide).getVisibility());
        assertEquals("Karim B.", text(departure, R.id.voiturierText));
        assertEquals("0612345678", text(departure, R.id.voiturierText2));
        departure.findViewById(R.id.appel_voiturier).performClick();
        // Read from the activity's shadow, because the dial and SMS intents are started from the
        // activity. Each call takes one intent off the queue, so the next read returns the SMS
        // intent.
        Intent call = shadowOf(departure).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0612345678", call.getDataString());
        departure.findViewById(R.id.sms_voiturier).performClick();
        Intent sms = shadowOf(departure).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:0612345678", sms.getDataString());
        assertEquals("Bonjour, j'arrive dans une quinzaine de minutes.", sms.getStringExtra("sms_body"));
        Bitmap photo = ((BitmapDrawable) ((ImageView) departure.findViewById(R.id.imageView3)).getDrawable()).getBitmap();
        // A rounded photo has a transparent corner and an opaque centre; for a 100x100 bitmap the
        // second check reads pixel (50, 50).
        assertEquals(0, Color.alpha(photo.getPixel(0, 0)));
        assertEquals(255, Color.alpha(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)));

        // Reservation 104 is a return leg with a valet, so the text adds a call to contact him and
        // the SMS body changes. Only the photo's presence is checked here.
        ReservationEnCoursActivity back = inProgress(104);
        assertEquals("Julie M.", text(back, R.id.voiturierText));
        assertEquals("Il vous attendra le Lun. 05 Octobre, 22H30 à Orly 1-2-3 pour vous restituer votre véhicule. Contactez-le dès votre retour.", text(back, R.id.resaTexte1));
        back.findViewById(R.id.sms_voiturier).performClick();
        Intent smsBack = shadowOf(back).getNextStartedActivity();
        assertEquals("sms:0698765432", smsBack.getDataString());
        assertEquals("Bonjour, je suis de retour.", smsBack.getStringExtra("sms_body"));
        assertNotNull(((ImageView) back.findViewById(R.id.imageView3)).getDrawable());
    }

    @Test
    public void anotherClientsReservationShowsNothing() {
        // Signing in again replaces client "1" from the @Before, and reservation 102 then shows
        // empty texts instead of client 1's valet.
        signIn("2", "demo");
        ReservationEnCoursActivity other = inProgress(102);
        assertEquals("", text(other, R.id.voiturierText));
        assertEquals("", text(other, R.id.resaTexte1));
    }

    @Test
    public void infoIconsShowTheirHelpAndUpLeadsToTheParentScreen() {
        // Walks the booking steps in order (form, then prix, then finaliser), each reached by
        // clicking its button. Each step's parent, as NavUtils resolves it, is the step before it.
        NouvelleReservationActivity form = filledForm();
        click(form, R.id.info_aller);
        assertEquals("Informations prise en charge", alertTitle());
        click(form, R.id.info_retour);
        assertEquals("Information sur la restitution", alertTitle());

        click(form, R.id.ButtonNouvelleReservation1);
        NouvelleReservationActivityPrix prix = next(form, NouvelleReservationActivityPrix.class);
        click(prix, R.id.info_options);
        assertEquals("Informations options", alertTitle());
        assertEquals(NouvelleReservationActivity.class.getName(), NavUtils.getParentActivityIntent(prix).getComponent().getClassName());

        click(prix, R.id.ButtonNouvelleReservation2);
        NouvelleReservationActivityFinaliser finaliser = next(prix, NouvelleReservationActivityFinaliser.class);
        click(finaliser, R.id.cadenas);
        assertEquals("Paiement 100% sécurisé", alertTitle());
        click(finaliser, R.id.infos_complementaires);
        assertEquals("Informations complémentaires", alertTitle());
        assertEquals(NouvelleReservationActivityPrix.class.getName(), NavUtils.getParentActivityIntent(finaliser).getComponent().getClassName());

        // The in-progress screen's parent is the reservations list, not a booking step.
        assertEquals(MesReservationsActivity.class.getName(), NavUtils.getParentActivityIntent(inProgress(101)).getComponent().getClassName());
    }

    @Test
    public void aLoadThatFailsIsReportedAndOneThatOutlivesItsScreenIsDropped() {
        // Both screens must report the failure through the same alert title; the list is built
        // inline because inProgress only builds the detail screen.
        offline(() -> inProgress(101));
        assertEquals("Chargement impossible", alertTitle());
        offline(() -> Robolectric.buildActivity(MesReservationsActivity.class).setup());
        assertEquals("Chargement impossible", alertTitle());

        // The list needs no extra, so it passes a null intent; the detail screen needs a
        // reservation id to start a load.
        assertLoadDroppedWithScreen(MesReservationsActivity.class, null);
        assertLoadDroppedWithScreen(ReservationEnCoursActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReservationEnCoursActivity.class).putExtra("resa_id", 102));
    }
}
