/*
 * End-to-end tests of the price and final screens, from the filled form through to payment,
 * against the backend. Every test signs in as client 1 first. priceScreen and finalScreen walk the
 * flow by clicking each continue button and building the next activity from the intent it started.
 * Option rows are reached through optionRow, which lays out the list at a fixed size so that row
 * views exist. Payment tests switch the gateway on, and the base class switches it off after each
 * test. offline() cuts the network around single steps to check the load-failure alerts.
 */
package com.myapp.ector.ector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentFlowTest extends AppTestBase {

    @Before
    public void signInAsClient1() {
        // The screens' later requests read these values from the client preferences.
        signIn("1", "demo");
    }

    /** The price screen the filled form leads to. */
    private static NouvelleReservationActivityPrix priceScreen(NouvelleReservationActivity form) {
        click(form, R.id.ButtonNouvelleReservation1);
        return next(form, NouvelleReservationActivityPrix.class);
    }

    /** Books the filled form's trip as it is priced, up to the final screen. */
    private static NouvelleReservationActivityFinaliser finalScreen() {
        NouvelleReservationActivityPrix prix = priceScreen(filledForm());
        click(prix, R.id.ButtonNouvelleReservation2);
        return next(prix, NouvelleReservationActivityFinaliser.class);
    }

    /** Row i of the options list, as laid out on screen. */
    private static View optionRow(Activity prix, int i) {
        ListView list = (ListView) prix.findViewById(R.id.optionsListView);
        // Measuring and laying out at 480 by 800 creates the row views; before any layout the list
        // has no children to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // getChildAt counts rows on screen, which match list positions here because the list is at
        // its top and four rows fit.
        return list.getChildAt(i);
    }

    /** Taps view id in row i of the options list. */
    private static void tapRow(Activity prix, int i, int id) {
        optionRow(prix, i).findViewById(id).performClick();
        idle();
    }

    private static boolean ticked(Activity prix, int i) {
        return ((CheckBox) optionRow(prix, i).findViewById(R.id.checkOption)).isChecked();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Checks that the alert on screen now has this title, then closes it. */
    private static void assertAlert(String title) {
        AlertDialog alert = latestAlert();
        // isShowing is checked first, so an alert already closed in an earlier step cannot pass
        // for a new one.
        assertTrue(title + " not on screen", alert.isShowing());
        assertEquals(title, alertTitle());
        // Closing it leaves the next step's alert as the only one showing.
        alert.dismiss();
        idle();
    }

    private static void ok() {
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens "Ajouter une nouvelle carte" from the view from and validates the card typed in its dialog. */
    private static void addCard(Activity finaliser, int from, String number, boolean souvenir) {
        click(finaliser, from);
        // The last entry of the card picker opens the new-card dialog, which is then found by its
        // fragment tag.
        pick("Ajouter une nouvelle carte");
        DialogFragment dialog = (DialogFragment) finaliser.getFragmentManager().findFragmentByTag("CustomCardDialog");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.card)).setText(number);
        ((EditText) view.findViewById(R.id.expiration)).setText("12/30");
        ((EditText) view.findViewById(R.id.cvv)).setText("123");
        ((CheckBox) view.findViewById(R.id.checkBoxSouvenir)).setChecked(souvenir);
        view.findViewById(R.id.new_credit_card).performClick();
        idle();
    }

    @Test
    public void priceScreenShowsBothLegsTheTotalAndTheOptions() {
        NouvelleReservationActivityPrix prix = priceScreen(filledForm());

        // 20 December 2026 is a Sunday, shown in French with the day abbreviated.
        assertEquals("Aller : Dim. 20 Décembre", text(prix, R.id.allerDateViewPrix));
        assertEquals("Prise en charge : 09H05", text(prix, R.id.allerTextViewPrix));
        assertEquals("Terminal 2E", text(prix, R.id.allerTextViewPrix21));
        assertEquals("Retour : Dim. 27 Décembre", text(prix, R.id.retourDateViewPrix));
        assertEquals("À : 18H00", text(prix, R.id.retourTextViewPrix));
        assertEquals("Terminal 2E", text(prix, R.id.retourTextViewPrix21));
        // The total already counts the ticked mandatory option; below, ticking the 30.00 Lavage
        // intérieur gives 112 + 30 = 142.00.
        assertEquals("112.00€", text(prix, R.id.textView2));

        String[][] options = {{"Acheminement", "15.00€"}, {"Lavage extérieur", "20.00€"},
                {"Lavage intérieur", "30.00€"}, {"Plein d'essence", "10.00€"}};
        assertEquals(options.length, ((ListView) prix.findViewById(R.id.optionsListView)).getAdapter().getCount());
        for (int i = 0; i < options.length; i++) {
            View row = optionRow(prix, i);
            assertEquals(options[i][0], text(row, R.id.optionItemNom));
            assertEquals(options[i][1], text(row, R.id.optionItemPrix));
            assertEquals("only the mandatory option starts ticked", i == 0, ticked(prix, i));
        }
    }

    @Test
    public void tickingAnOptionAddsItsPriceUntickingTakesItOffAndTheMandatoryOneStays() {
        NouvelleReservationActivityPrix prix = priceScreen(filledForm());

        // Row 2 costs 30.00, so ticking it gives 142.00 and unticking it returns the total to
        // 112.00.
        tapRow(prix, 2, R.id.checkOption);
        assertEquals("142.00€", text(prix, R.id.textView2));
        assertTrue(ticked(prix, 2));
        tapRow(prix, 2, R.id.checkOption);
        assertEquals("112.00€", text(prix, R.id.textView2));
        assertFalse(ticked(prix, 2));

        // Unticking the mandatory row is refused with an alert, and both the box and the total
        // stay as they were.
        tapRow(prix, 0, R.id.checkOption);
        assertAlert("Acheminement obligatoire");
        assertTrue(ticked(prix, 0));
        assertEquals("112.00€", text(prix, R.id.textView2));

        // plusOption shows the option's description in an alert rather than changing the total.
        tapRow(prix, 3, R.id.plusOption);
        assertEquals("Détail option", alertTitle());
        assertEquals("Le plein est fait avant votre retour (carburant facturé en plus).", alertMessage());
    }

    @Test
    public void returnEarlierTheSameDayFindsNoValetAndOkGoesBackToTheForm() {
        NouvelleReservationActivity form = filledForm();
        // A return at 08:00 on the departure day comes before the 09:05 pickup.
        pickDate(form, R.id.retour_date, 2026, 12, 20);
        pickTime(form, R.id.retour_time, 8, 0);
        NouvelleReservationActivityPrix prix = priceScreen(form);

        // The price request finds no valet and an alert shows its message; OK then starts the form
        // again.
        assertTrue(latestAlert().isShowing());
        assertEquals("Aucun voiturier n'est disponible pour satisfaire votre demande.", alertMessage());
        ok();
        next(prix, NouvelleReservationActivity.class);
    }

    @Test
    public void bookOpensTheFinalScreenWithTheTotalAndTheTickedOptionsAndTheCartShowsTheTrip() {
        NouvelleReservationActivityPrix prix = priceScreen(filledForm());
        tapRow(prix, 1, R.id.checkOption);
        click(prix, R.id.ButtonNouvelleReservation2);

        // peek leaves the intent queued for next() to take below.
        Intent intent = shadowOf(prix).peekNextStartedActivity();
        // 132 = 112 + 20 for Lavage extérieur in row 1.
        assertEquals(132.0, intent.getDoubleExtra("prix", 0), 0.001);
        // The ticked options travel as a JSON array of id strings with the quotes URL-encoded as
        // %22.
        assertEquals("[%223%22,%225%22]", intent.getStringExtra("options"));
        NouvelleReservationActivityFinaliser finaliser = next(prix, NouvelleReservationActivityFinaliser.class);
        assertEquals("132.00€", text(finaliser, R.id.prix3));

        shadowOf(finaliser).clickMenuItem(R.id.action_cart);
        idle();
        assertEquals("Détail de votre réservation", alertTitle());
        // The cart alert lists both legs, then each ticked option with its price written without
        // decimals.
        assertEquals("PRISE EN CHARGE\nLe Dim. 20 Décembre à 09H05\nTerminal 2E\n\n"
                + "ATTÉRRISSAGE\nLe Dim. 27 Décembre à 18H00\nTerminal 2E\n\n"
                + "OPTIONS\nAcheminement : 15€\nLavage extérieur : 20€", alertMessage());
    }

    @Test
    public void promoCodeEmptyIsRefusedUnknownKeepsThePriceAndValidOneLowersItInGreen() {
        NouvelleReservationActivityFinaliser finaliser = finalScreen();

        click(finaliser, R.id.codepromoButtonFinaliser);
        assertAlert("Code incorrect");

        type(finaliser, R.id.codepromoEditText, "INCONNU");
        click(finaliser, R.id.codepromoButtonFinaliser);
        assertAlert("Échec");
        assertEquals("112.00€", text(finaliser, R.id.prix3));

        type(finaliser, R.id.codepromoEditText, "BIENVENUE10");
        click(finaliser, R.id.codepromoButtonFinaliser);
        assertAlert("Succès");
        TextView price = (TextView) finaliser.findViewById(R.id.prix3);
        // BIENVENUE10 takes 10% off: 112.00 × 0.9 = 100.80.
        assertEquals("100.80€", price.getText().toString());
        assertEquals(Color.rgb(46, 204, 113), price.getCurrentTextColor());
    }

    @Test
    public void cardPickerListsTheSavedCardsChoosingOneShowsItAndANewCardWithoutNumberIsRefused() {
        NouvelleReservationActivityFinaliser finaliser = finalScreen();

        click(finaliser, R.id.carte_select);
        assertEquals("Moyen de paiement", alertTitle());
        // Saved cards are shown masked down to their last four digits, followed by the entry that
        // adds a card.
        assertEquals(Arrays.asList("**** **** **** 1881", "**** **** **** 0002", "Ajouter une nouvelle carte"),
                Arrays.asList(pickerItems()));
        pick("**** **** **** 1881");
        assertEquals("**** **** **** 1881", text(finaliser, R.id.carte_select));

        // A new card with an empty number is refused with a toast, and the card field returns to
        // its prompt.
        addCard(finaliser, R.id.dropdown, "", true);
        assertEquals("Informations carte invalide", ShadowToast.getTextOfLatestToast());
        assertEquals("Sélectionnez un moyen de paiement", text(finaliser, R.id.carte_select));

        // Without a client token, as its request failing leaves it, nothing is left waiting.
        NouvelleReservationActivityFinaliser.client_token = null;
        addCard(finaliser, R.id.dropdown, "4111111111111111", true);
        // The new-card dialog has to be closed even when the card cannot go further.
        assertFalse(NouvelleReservationActivityFinaliser.carteDial.isShowing());
    }

    @Test
    public void aNewCardRememberedOrNotBecomesTheOneThatPays() throws Exception {
        // Payments go through only while the gateway accepts them.
        gateway(true);
        // The same path runs once with the card not remembered and once remembered, and both must
        // end in payment.
        for (boolean souvenir : new boolean[]{false, true}) {
            NouvelleReservationActivityFinaliser finaliser = finalScreen();
            addCard(finaliser, R.id.carte_select, "4111111111111111", souvenir);
            assertEquals("4111111111111111", text(finaliser, R.id.carte_select));
            // payment_by_nonce is 1 after a newly typed card, whichever way the remember box was
            // set.
            assertEquals(1, (int) NouvelleReservationActivityFinaliser.payment_by_nonce);

            // The flight number and the car are both required before paying.
            type(finaliser, R.id.numVolEditText, "AF1234");
            type(finaliser, R.id.voitureEditText, "Peugeot 308");
            click(finaliser, R.id.finaliserPaiement);
            assertAlert("Merci");
        }
    }

    @Test
    public void payingWithASavedCardThanksAndListsTheNewReservation() throws Exception {
        gateway(true);
        NouvelleReservationActivityFinaliser finaliser = finalScreen();
        click(finaliser, R.id.carte_select);
        pick("**** **** **** 1881");
        type(finaliser, R.id.numVolEditText, "AF1234");
        type(finaliser, R.id.voitureEditText, "Peugeot 308");
        click(finaliser, R.id.finaliserPaiement);

        assertTrue(latestAlert().isShowing());
        assertEquals("Merci", alertTitle());
        ok();
        MesReservationsActivity list = next(finaliser, MesReservationsActivity.class);
        ReservationAdapter adapter = (ReservationAdapter) ((ListView) list.findViewById(R.id.reservationsListView)).getAdapter();
        Reservation booked = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The new reservation is found by the id the final screen kept in resa_id, because the
            // backend's list can also hold reservations made by earlier tests.
            if (adapter.getItem(i).id_resa == Integer.parseInt(finaliser.resa_id)) {
                booked = adapter.getItem(i);
            }
        }
        assertNotNull("reservation " + finaliser.resa_id + " not listed", booked);
        assertEquals("2026-12-20 09:05:00", booked.aller_date);
        assertEquals("2026-12-27 18:00:00", booked.retour_date);
        // The price comes back as text with two decimals, and etape is "0" for the new
        // reservation.
        assertEquals("112.00", booked.prix);
        assertEquals("0", booked.etape);
    }

    @Test
    public void payRefusesNoCardMissingFlightOrCarAndADeclinedCard() throws Exception {
        gateway(true);
        // A card chosen on a final screen left without paying is not chosen on the next one.
        NouvelleReservationActivityFinaliser left = finalScreen();
        click(left, R.id.carte_select);
        pick("**** **** **** 1881");
        NouvelleReservationActivityFinaliser finaliser = finalScreen();
        click(finaliser, R.id.finaliserPaiement);
        // The message is read first because assertAlert closes the alert.
        assertEquals("Veuillez Renseigner un moyen de paiement", alertMessage());
        assertAlert("Informations inccorectes");

        click(finaliser, R.id.carte_select);
        // The card ending 0002 is accepted by the picker; only the payment below is refused.
        pick("**** **** **** 0002");
        type(finaliser, R.id.voitureEditText, "Peugeot 308");
        click(finaliser, R.id.finaliserPaiement);
        assertAlert("Informations manquantes");

        type(finaliser, R.id.voitureEditText, "");
        type(finaliser, R.id.numVolEditText, "AF1234");
        click(finaliser, R.id.finaliserPaiement);
        assertAlert("Informations manquantes");

        type(finaliser, R.id.voitureEditText, "Peugeot 308");
        click(finaliser, R.id.finaliserPaiement);
        // With every field filled, the card ending 0002 reaches the gateway, which declines it.
        assertAlert("Problème dans le paiement");
    }

    /** The messages of the "Chargement impossible" alerts shown so far in this test. */
    private static List<String> loadFailures() {
        // Every shown dialog is scanned, not just the latest, because one step can show several
        // load-failure alerts.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
                .map(d -> shadowOf((AlertDialog) d)).filter(a -> "Chargement impossible".equals(String.valueOf(a.getTitle())))
                .map(a -> a.getMessage().toString()).collect(Collectors.toList());
    }

    @Test
    public void aLoadOrPaymentThatFailsIsReportedAndAPriceThatOutlivesItsScreenIsDropped() {
        NouvelleReservationActivity form = filledForm();
        // The price load runs offline and fails, and the alert shows over the price screen.
        offline(() -> priceScreen(form));
        assertAlert("Chargement impossible");
        // The started intent is reused to open the price screen again, this time with its load
        // held back, and then destroy it.
        click(form, R.id.ButtonNouvelleReservation1);
        assertLoadDroppedWithScreen(NouvelleReservationActivityPrix.class, shadowOf(form).getNextStartedActivity());

        NouvelleReservationActivityPrix prix = priceScreen(form);
        click(prix, R.id.ButtonNouvelleReservation2);
        // Building the final screen offline makes two loads fail, the reservation save and the
        // payment-methods load, each with its own alert.
        offline(() -> next(prix, NouvelleReservationActivityFinaliser.class));
        assertTrue(loadFailures().containsAll(Arrays.asList(
                "Votre réservation n'a pas pu être enregistrée. Vérifiez votre connexion et réessayez.",
                "Vos moyens de paiement n'ont pas pu être chargés. Vérifiez votre connexion et réessayez.")));

        NouvelleReservationActivityFinaliser finaliser = finalScreen();
        type(finaliser, R.id.codepromoEditText, "BIENVENUE10");
        // A promo check that cannot reach the server shows the load-failure alert rather than
        // Échec.
        offline(() -> click(finaliser, R.id.codepromoButtonFinaliser));
        assertAlert("Chargement impossible");
        click(finaliser, R.id.carte_select);
        pick("**** **** **** 1881");
        type(finaliser, R.id.numVolEditText, "AF1234");
        type(finaliser, R.id.voitureEditText, "Peugeot 308");
        // A payment request that fails is reported as not confirmed, not as refused.
        offline(() -> click(finaliser, R.id.finaliserPaiement));
        assertAlert("Paiement non confirmé");
    }
}
