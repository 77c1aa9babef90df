/*
 * Collects the last details of an airport parking reservation and pays for it. onCreate reads the
 * trip from the Intent and the client credentials from the "client" SharedPreferences, then starts
 * three AsyncTask loaders against the api_url server: one registers the reservation and returns
 * resa_id, the price and the options text; one lists the saved cards and wires the card picker and
 * the pay button; one fetches the Braintree client token. A promo-code button re-prices the
 * booking through a fourth task. The choice of payment method travels through the static token
 * array, cartes and payment_by_nonce: selectDialogCustom sets them for a saved card, and the
 * Braintree callbacks onPaymentMethodNonceCreated and onError set them for a newly typed card. The
 * pay button reads them to build the payment request.
 */
package com.myapp.ector.ector;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NouvelleReservationActivityFinaliser extends ActionBarActivity
        implements PaymentMethodNonceCreatedListener, BraintreeErrorListener {
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle;
    /**
     * Trip and client values are static so that the local loader classes, the menu and the
     * Braintree callbacks can all read them. onCreate fills them from the Intent and the
     * preferences, and they keep those values until another instance overwrites them.
     */
    public static String aller_zone, aller_date,retour_zone,retour_date,aller_terminal,retour_terminal, codepromo = "", client_id, hashkey, aller_terminal_nom,retour_terminal_nom, client_token;
    /**
     * Handle to the "client" preferences; the promo-code click reassigns it with the same file, so
     * both reads return the same stored values.
     */
    SharedPreferences sharedpreferences;
    /**
     * Replaced on every new-card submission; Braintree delivers its result to this activity's
     * listener methods and not to the fragment reference kept here.
     */
    public static BraintreeFragment mBraintreeFragment;
    /**
     * Base price from the Intent (0 when the extra is absent); the promo-code request always sends
     * this value, not prixAPayer, so each code is tried against the original price.
     */
    public static Double prix;
    /**
     * Saved cards plus one extra slot at the end, which is filled by onPaymentMethodNonceCreated
     * when a new card is tokenized.
     */
    public static Carte[] cartes;
    public static String options, options_liste;
    /**
     * Static so that the Braintree callbacks, which run outside the card dialog, can hide the
     * spinner shown when a new card is submitted.
     */
    public static ProgressDialog carteDial;
    /**
     * One-element array so that the anonymous listeners and selectDialogCustom can change the
     * selected index through a shared reference; -1 means no payment method is chosen, and any
     * other value indexes cartes.
     */
    public static Integer[] token= {-1};
    /**
     * Sent to the server with the payment: 0 when cartes[token[0]].token is a saved-card token, 1
     * when it is a nonce that Braintree created for a newly typed card.
     */
    public static Integer payment_by_nonce = 0;
    /**
     * Reservation id returned by ResaEnCoursLoader; the payment request refers to the booking
     * through it.
     */
    String resa_id;
    /**
     * Price currently shown in prix3, written by ResaEnCoursLoader and by the promo-code task,
     * whichever reply arrives last.
     */
    private static Double prixAPayer;
    /**
     * Outer-activity reference used as the Context by dialogs built inside anonymous and local
     * classes, where this would refer to the inner object.
     */
    final NouvelleReservationActivityFinaliser context = this;

    // Encodes a user-entered value so it can be placed safely in a query string
    private static String encodeParam(String value) {
        try {
            // UTF-8 support is guaranteed by the Java platform, so the fallback branch does not
            // run in practice. For example "AB 12&x" becomes "AB+12%26x", so the value cannot add
            // or split query parameters.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }


    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nouvelle_reservation_activity_finaliser);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Intent intent = getIntent();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for each of the three text fields so the screen opens without an
        // input method covering the summary.
        imm.hideSoftInputFromWindow(findViewById(R.id.codepromoEditText).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.voitureEditText).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(findViewById(R.id.numVolEditText).getWindowToken(), 0);
        //set Zone / Date Aller and Set it in the reminder when clicking on "left" infos
        aller_zone=intent.getStringExtra("aller_zone");
        aller_date=intent.getStringExtra("aller_date");
        aller_terminal=intent.getStringExtra("aller_terminal");
        aller_terminal_nom=intent.getStringExtra("aller_terminal_nom");
        retour_zone=intent.getStringExtra("retour_zone");
        retour_date=intent.getStringExtra("retour_date");
        retour_terminal=intent.getStringExtra("retour_terminal");
        retour_terminal_nom=intent.getStringExtra("retour_terminal_nom");
        prix=intent.getDoubleExtra("prix",0);
        options=intent.getStringExtra("options");
        // a new screen starts with no payment method chosen
        token[0]=-1;
        Log.i("aller_terminal",aller_terminal);
        Log.i("OPTIONS TEST ",options);
        // The stored credentials are appended to every request; a missing key yields "" and is
        // sent as an empty parameter.
        sharedpreferences = getSharedPreferences("client",NouvelleReservationActivityFinaliser.MODE_PRIVATE);
        client_id=sharedpreferences.getString("client_id", "");
        hashkey=sharedpreferences.getString("hashkey", "");
        // Shared by both price displays; 45.5 becomes "45.50", with the decimal separator taken
        // from the device locale.
        final DecimalFormat decim=new DecimalFormat("0.00");
        ImageView cadenas = (ImageView) findViewById(R.id.cadenas);
        // Tapping the padlock only opens an informational dialog; the OK button does nothing
        // beyond closing it.
        cadenas.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v){
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Paiement 100% sécurisé");
                String alert="Vos informations bancaires sont entièrement sécurisées par notre prestataire de paiement Braintree, leader mondial du paiement mobile.";
                alertDialog.setMessage(alert);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       // should be empty
                    }
                });
                alertDialog.show();
            };
        });
        Button codepromoButton = (Button) findViewById(R.id.codepromoButtonFinaliser);
        codepromoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText codepromoET = (EditText)findViewById(R.id.codepromoEditText);
                // This local variable hides the static codepromo field, which therefore keeps its
                // value and is what the new_resa query uses.
                final String codepromo = codepromoET.getText().toString();
                // An empty code is rejected locally, so no request is sent; the OK handler just
                // clears the field again.
                if(codepromo.equals("")) {
                    //erreur
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Code incorrect");
                    alertDialog.setMessage("Vous devez renseigner un code promo pour pouvoir l'appliquer.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            codepromoET.setText("");
                        }
                    });
                    alertDialog.show();
                } else {
                    sharedpreferences = getSharedPreferences("client",NouvelleReservationActivityFinaliser.MODE_PRIVATE);
                    String client_id = sharedpreferences.getString("client_id", "");
                    String hashkey = sharedpreferences.getString("hashkey", "");
                    //check if code promo is correct
                    final String queryPrix = "queries_clients.php?query=estimation_prix&aller_zone=" + aller_zone + "&aller_date=" + aller_date + "&retour_zone=" + retour_zone + "&retour_date=" + retour_date+"&prix="+prix+"&codePromo="+encodeParam(codepromo)+"&client_id="+client_id+"&client_hashkey="+hashkey;
                    // Local AsyncTask: onPreExecute shows a spinner on the UI thread,
                    // doInBackground performs the GET on a worker thread, and onPostExecute parses
                    // the reply and updates the price on the UI thread.
                    class CodePromoApply extends AsyncTask<String, String, String> {
                        ProgressDialog mDialog;
                        HttpURLConnection urlConnection;
                        private Context mContext;
                        private String loadingMessage;

                        public CodePromoApply(Context context, String message) {
                            this.mContext = context;
                            this.loadingMessage = message;
                        }

                        @Override
                        protected String doInBackground(String... args) {
                            StringBuilder result = new StringBuilder();
                            try {
                                // The relative query is appended to the api_url string resource;
                                // replacing spaces keeps unencoded values that contain them from
                                // breaking the URL.
                                URL url = new URL(mContext.getString(R.string.api_url) + args[0].replace(" ", "%20"));
                                urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setDoOutput(true);
                                urlConnection.setInstanceFollowRedirects(false);
                                urlConnection.addRequestProperty("Cache-Control", "no-cache");
                                urlConnection.addRequestProperty("Cache-Control", "max-age=0");
                                urlConnection.setRequestMethod("GET");
                                urlConnection.setRequestProperty("Content-Type", "text/plain");
                                urlConnection.setRequestProperty("charset", "utf-8");
                                // For an HTTP error status getInputStream throws, so control moves
                                // to the catch block with nothing read.
                                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                Log.i("TEST INPUT STREAM DANS CLASSE GETDATA", in.toString());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                Log.i("TEST READER DANS CLASSE GETDATA", reader.toString());
                                String line;
                                // Lines are joined without separators, which is enough for the
                                // single JSON document the server returns.
                                while ((line = reader.readLine()) != null) {
                                    result.append(line);
                                }
                                urlConnection.disconnect();
                            } catch (Exception e) {
                                Log.i("error", e.toString());
                            } finally {
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                            }

                            // On any failure this is whatever was read before the error, usually
                            // "", which makes new JSONObject throw in onPostExecute and leads to
                            // the error alert.
                            return result.toString();
                        }

                        @Override
                        protected void onPreExecute() {
                            // The indeterminate spinner blocks the screen until onPostExecute
                            // dismisses it on either path.
                            mDialog = ProgressDialog.show(mContext, "Chargement", loadingMessage, true);
                            mDialog.show();
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            Log.i("RESULT", result);
                            super.onPostExecute(result);
                            //convert in JSON TO USE DATA
                            try {
                                TextView t = (TextView) findViewById(R.id.prix3);
                                JSONObject jsonObjPrix = new JSONObject(result);
                                // The server returns the price as a string; it replaces prixAPayer
                                // and is formatted with decim, so "38.5" shows as 38.50€.
                                NouvelleReservationActivityFinaliser.prixAPayer = Double.parseDouble(jsonObjPrix.getString("prix"));
                                Log.i("PRIX A PAYER", String.valueOf(NouvelleReservationActivityFinaliser.prixAPayer));
                                //if codepromo=1 then "valide code promo"
                                t.setText(decim.format(prixAPayer) + "€");
                                // "1" means the code was accepted: the price turns green (46, 204,
                                // 113) and a success dialog opens; any other value resets the
                                // colour to black and reports failure, but the returned price is
                                // still displayed.
                                if (jsonObjPrix.getString("codepromo").equals("1")) {
                                    t.setTextColor(Color.rgb(46, 204, 113));
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setTitle("Succès");
                                    String alert = "Votre code promotionnel a bien été appliqué avec succès.";
                                    alertDialog.setMessage(alert);
                                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //should be emty

                                        }
                                    });
                                    alertDialog.show();
                                } else {
                                    t.setTextColor(Color.rgb(0, 0, 0));
                                    //else code don't work and ask to retry...
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setTitle("Échec");
                                    String alert = "Le code promo renseigné n'st pas valide.";
                                    alertDialog.setMessage(alert);
                                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //should be emty

                                        }
                                    });
                                    alertDialog.show();
                                }
                                mDialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mDialog.dismiss();
                                Utils.alerte(context, "Chargement impossible", "Le code promo n'a pas pu être vérifié. Vérifiez votre connexion et réessayez.");
                            }

                        }
                    }
                    // A new task instance is needed on each click because an AsyncTask can only be
                    // executed once.
                    new CodePromoApply(context, "Actualisation des données").execute(queryPrix);

                }
            }
        });

        //set dialog - informations complémentaires
        ImageView infos_complementaires = (ImageView) findViewById(R.id.infos_complementaires);
        // Explains why the vehicle and return flight or train fields must be filled; it has no
        // effect on the data.
        infos_complementaires.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v){
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Informations complémentaires");
                String alert="Veuillez renseigner le modèle et la couleur de votre véhicule ainsi que votre numéro de vol ou train retour";
                alertDialog.setMessage(alert);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //should be empty


                    }
                });
                alertDialog.show();
            };
        });


        //get and set ALLER info
        TextView dateAller=  (TextView) findViewById(R.id.allerDateViewPrix);
        TextView allerTextViewPrix = (TextView) findViewById(R.id.allerTextViewPrix);
        TextView allerTextViewPrix2 = (TextView) findViewById(R.id.allerTextViewPrix2);
        // Utils.formatDate and Utils.formatHeure split the same aller_date value into a day line
        // and a pickup-time line.
        dateAller.setText("Aller : " + Utils.formatDate(aller_date));
        allerTextViewPrix.setText("Prise en charge : " + Utils.formatHeure(aller_date));
        allerTextViewPrix2.setText(aller_terminal_nom);

        //get and set RETOUR INFO
        TextView dateRetour=  (TextView) findViewById(R.id.retourDateViewPrix);
        TextView retourTextViewPrix = (TextView) findViewById(R.id.retourTextViewPrix);
        TextView retourTextViewPrix2 = (TextView) findViewById(R.id.retourTextViewPrix2);
        // The return date follows the same day and time split as the outbound trip.
        dateRetour.setText("Retour : " + Utils.formatDate(retour_date));
        retourTextViewPrix.setText("Retour : " + Utils.formatHeure(retour_date));
        retourTextViewPrix2.setText(retour_terminal_nom);

        // new_resa registers the reservation on the server before payment; its reply supplies the
        // resa_id that the pay button later sends, the server-side price and the readable options
        // list.
        final String queryAddResa = "queries_clients.php?query=new_resa&aller_zone="+aller_zone+"&aller_date="+aller_date+"&retour_zone="+retour_zone+"&retour_date="+retour_date+"&aller_terminal="+aller_terminal+"&retour_terminal="+retour_terminal+"&codePromo="+codepromo+"&client_id="+client_id+"&client_hashkey="+hashkey+"&options="+options;
        // Same request pattern as the other loaders: spinner before, blocking GET on a worker
        // thread, JSON parsing back on the UI thread.
        class ResaEnCoursLoader extends AsyncTask<String, String, String> {
            ProgressDialog mDialog;
            HttpURLConnection urlConnection;
            private Context mContext;
            private String loadingMessage;
            public ResaEnCoursLoader(Context context, String message) {
                this.mContext = context;
                this.loadingMessage = message;
            }
            @Override
            protected String doInBackground(String... args) {
                StringBuilder result = new StringBuilder();
                try {
                    // Any space left in the concatenated query becomes %20 so that the URL can
                    // still be built.
                    URL url = new URL(mContext.getString(R.string.api_url) + args[0].replace(" ", "%20"));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                    urlConnection.addRequestProperty("Cache-Control", "max-age=0");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "text/plain");
                    urlConnection.setRequestProperty("charset", "utf-8");
                    // An HTTP error status makes this call throw, which skips to the catch block.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    Log.i("TEST INPUT STREAM DANS CLASSE GETDATA",in.toString());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    Log.i("TEST READER DANS CLASSE GETDATA",reader.toString());
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Log.i("error", e.toString());
                }finally {
                    if (urlConnection != null){
                        urlConnection.disconnect();
                    }
                }

                // An empty result after a failure makes the JSON parse in onPostExecute throw and
                // show the error alert.
                return result.toString();
            }

            @Override
            protected void onPreExecute() {
                // Shown on the UI thread before doInBackground runs and dismissed at the end of
                // onPostExecute.
                mDialog = ProgressDialog.show(mContext, "Chargement",loadingMessage, true);
                mDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                Log.i("RESULT",result);
                super.onPostExecute(result);
                //convert in JSON TO USE DATA
                try {
                    // The three fields are read in order; if one is missing, the JSONException
                    // leaves the later assignments undone and shows the error alert.
                    JSONObject jsonObj = new JSONObject(result);
                    Log.i("JSON PRIX",jsonObj.getString("prix"));
                    // Kept in the instance field so that the payment query built when the pay
                    // button is clicked can refer to this reservation.
                    resa_id=jsonObj.getString("resa_id");
                    NouvelleReservationActivityFinaliser.prixAPayer=Double.parseDouble(jsonObj.getString("prix"));
                    // Stored for the cart menu item, which prints it under OPTIONS.
                    options_liste=jsonObj.getString("options_liste");
                    TextView t= (TextView) findViewById(R.id.prix3);
                    // The server price replaces the Intent price in the display; for example 52 is
                    // shown as 52.00€.
                    t.setText(decim.format(prixAPayer)+"€");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.alerte(context, "Chargement impossible", "Votre réservation n'a pas pu être enregistrée. Vérifiez votre connexion et réessayez.");
                }
                // Dismissed after both the success and the failure path, so the spinner never
                // stays on screen.
                mDialog.dismiss();

            }
        }
        // Started first; the card and token loaders are queued right after it on the default
        // executor.
        new ResaEnCoursLoader(this, "Actualisation des données").execute(queryAddResa);

        // braintree_get_cb answers with a JSON array of saved cards, each carrying nb, token and
        // imageUrl.
        final String queryCartes = "queries_clients.php?query=braintree_get_cb&+&client_id="+client_id+"&client_hashkey="+hashkey;
        class CartesLoader extends AsyncTask<String, String, String> {
            ProgressDialog mDialog;
            HttpURLConnection urlConnection;
            private Context mContext;
            private String loadingMessage;
            public CartesLoader(Context context, String message) {
                this.mContext = context;
                this.loadingMessage = message;
            }
            @Override
            protected String doInBackground(String... args) {
                StringBuilder result = new StringBuilder();
                try {
                    URL url = new URL(mContext.getString(R.string.api_url) + args[0].replace(" ", "%20"));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Request headers match the other loaders; the request method is GET and
                    // carries no body.
                    urlConnection.setDoOutput(true);
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                    urlConnection.addRequestProperty("Cache-Control", "max-age=0");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "text/plain");
                    urlConnection.setRequestProperty("charset", "utf-8");
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    Log.i("TEST INPUT STREAM DANS CLASSE GETDATA",in.toString());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    Log.i("TEST READER DANS CLASSE GETDATA",reader.toString());
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Log.i("error", e.toString());
                }finally {
                    if (urlConnection != null){
                        urlConnection.disconnect();
                    }
                }

                // An empty string here makes the JSONArray constructor throw in onPostExecute.
                return result.toString();
            }

            @Override
            protected void onPreExecute() {
                // The spinner covers the card list until the reply has been parsed or has failed.
                mDialog = ProgressDialog.show(mContext, "Chargement",loadingMessage, true);
                mDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.i("RESULT FROM BRAINTREE",result);
                try {
                    // The card picker and the pay button are only wired inside this successful
                    // parse, so a failed card load leaves them without these handlers.
                    JSONArray arr = new JSONArray(result);
                    // One extra slot for the "new card" entry: with 2 saved cards, cbnums holds
                    // the two card labels and "Ajouter une nouvelle carte", cbtokens holds "0",
                    // "1" and "custom", and cartes has length 3 with the last slot empty.
                    cartes = new Carte[arr.length()+1];
                    final CharSequence[] cbnums=new CharSequence[arr.length()+1];
                    final CharSequence[] cbtokens=new CharSequence[arr.length()+1];
                    int i;
                    for(i=0;i<arr.length();i++){
                        JSONObject jObj=arr.getJSONObject(i);
                        Log.i("CARTE BRAINTREE",jObj.getString("nb"));
                        cbnums[i]=jObj.getString("nb");
                        // The id stored for a saved card is its index as text; selectDialogCustom
                        // parses it back into token[0].
                        cbtokens[i]=i+"";
                        Carte c=new Carte();
                        c.nb = jObj.getString("nb");
                        c.token = jObj.getString("token");
                        c.url_picto = jObj.getString("imageUrl");
                        cartes[i] = c;
                    }
                    // the last entry lets the user enter a new card
                    cbnums[i]="Ajouter une nouvelle carte";
                    // "custom" is the sentinel that selectDialogCustom checks before opening the
                    // new-card dialog instead of selecting an index.
                    cbtokens[i]="custom";
                    TextView select_cart = (TextView) findViewById(R.id.carte_select);
                    select_cart.setOnClickListener( new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // The shared token array is passed so that the chosen index is written
                            // straight into the static selection the pay button reads.
                            selectDialogCustom(context, (TextView)findViewById(R.id.carte_select), cbnums, cbtokens, token, "Moyen de paiement");
                        }
                    });
                    ImageView cart_arrow = (ImageView) findViewById(R.id.dropdown);
                    cart_arrow.setOnClickListener( new View.OnClickListener(){
                        public void onClick(View v){
                            // The dropdown arrow opens the same picker with the same arrays as the
                            // text view.
                            selectDialogCustom(context, (TextView)findViewById(R.id.carte_select), cbnums, cbtokens, token, "Moyen de paiement");
                        };
                    });
                    final EditText retour_vol2 = (EditText) findViewById(R.id.numVolEditText);
                    final EditText car2 = (EditText) findViewById(R.id.voitureEditText);
                    Button finaliserPaiement = (Button) findViewById(R.id.finaliserPaiement);
                    finaliserPaiement.setOnClickListener( new View.OnClickListener(){
                        public void onClick(View v){
                    // A method must be chosen first; -1 is set at startup, after a card error and
                    // after a successful payment.
                    if(token[0]==-1){
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Informations inccorectes");
                        String alert="Veuillez Renseigner un moyen de paiement";
                        alertDialog.setMessage(alert);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //should be empty

                            }
                        });
                        alertDialog.show();
                    }
                    else if(retour_vol2.getText().toString().equals("")||car2.getText().toString().equals("")){
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Informations manquantes");
                        String alert="Votre numéro de vol / train retour et le modèle de votre véhicule sont obligatoires.";
                        alertDialog.setMessage(alert);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //should be empty

                            }
                        });
                        alertDialog.show();
                    }
                    else {
                        //start paiement
                        final EditText codepromoET = (EditText) findViewById(R.id.codepromoEditText);
                        final String codepromo = codepromoET.getText().toString();
                        final EditText retour_vol = (EditText) findViewById(R.id.numVolEditText);
                        final EditText car = (EditText) findViewById(R.id.voitureEditText);

                        // cartes[token[0]].token is a saved-card token or a fresh nonce, and
                        // payment_by_nonce tells the server which one it is. The user-typed values
                        // go through encodeParam.
                        final String queryPaiement = "queries_clients.php?query=payer_reservation&client_id=" + client_id + "&client_hashkey=" + hashkey + "&resa_id=" + resa_id + "&token=" + cartes[token[0]].token + "&codePromo=" + encodeParam(codepromo) + "&payment_by_nonce=" + payment_by_nonce + "&retour_vol=" + encodeParam(retour_vol.getText().toString()) + "&voiture_modele=" + encodeParam(car.getText().toString());
                        Log.i("TOKEN QUERY", "resa_id=" + resa_id);
                        // Fresh local class per click, since each AsyncTask instance can run only
                        // once.
                        class PaiementLoader extends AsyncTask<String, String, String> {
                            ProgressDialog mDialog;
                            HttpURLConnection urlConnection;
                            private Context mContext;
                            private String loadingMessage;

                            public PaiementLoader(Context context, String message) {
                                this.mContext = context;
                                this.loadingMessage = message;
                            }

                            @Override
                            protected String doInBackground(String... args) {
                                StringBuilder result = new StringBuilder();
                                try {
                                    // Spaces left in the unencoded parts of the query become %20
                                    // before the URL is built.
                                    URL url = new URL(mContext.getString(R.string.api_url) + args[0].replace(" ", "%20"));
                                    urlConnection = (HttpURLConnection) url.openConnection();
                                    urlConnection.setDoOutput(true);
                                    urlConnection.setInstanceFollowRedirects(false);
                                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                                    urlConnection.addRequestProperty("Cache-Control", "max-age=0");
                                    urlConnection.setRequestMethod("GET");
                                    urlConnection.setRequestProperty("Content-Type", "text/plain");
                                    urlConnection.setRequestProperty("charset", "utf-8");
                                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                    Log.i("TEST INPUT STREAM DANS CLASSE GETDATA", in.toString());
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                    Log.i("TEST READER DANS CLASSE GETDATA", reader.toString());
                                    String line;
                                    while ((line = reader.readLine()) != null) {
                                        result.append(line);
                                    }
                                    urlConnection.disconnect();
                                } catch (Exception e) {
                                    Log.i("error", e.toString());
                                } finally {
                                    if (urlConnection != null) {
                                        urlConnection.disconnect();
                                    }
                                }

                                // A network failure yields an empty or partial string, which makes
                                // the JSON parse throw and shows the "outcome unknown" alert.
                                return result.toString();
                            }

                            @Override
                            protected void onPreExecute() {
                                // The spinner prevents further taps on the pay button while the
                                // request is running.
                                mDialog = ProgressDialog.show(mContext, "Chargement", loadingMessage, true);
                                mDialog.show();
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);

                                try {
                                    JSONObject j = new JSONObject(result);
                                    Log.i("PAIEMENT RESULT", j.getString("ok"));
                                    // Only "1" counts as success; the selection is reset so a
                                    // later visit starts with no method chosen, and OK opens
                                    // MesReservationsActivity.
                                    if(j.getString("ok").equals("1")){
                                        token[0]=-1;
                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                        alertDialog.setTitle("Merci");
                                        alertDialog.setMessage("Votre paiement a bien été enregistré et votre commande validée. Retrouvez le détail de votre réservation dans l’onglet Mes réservations de l’application ou sur votre espace en ligne accessible depuis www.app-service.example ");
                                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(context, MesReservationsActivity.class);
                                                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities
                                                // above an existing MesReservationsActivity in the
                                                // task, so Back does not return to this paid
                                                // booking.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                    else{
                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                        alertDialog.setTitle("Problème dans le paiement");
                                        alertDialog.setMessage("Un problème est survenu. Veuillez réessayer ou appeler notre service client au  01-23-45-67-89");
                                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                //should be empty

                                            }
                                        });
                                        alertDialog.show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Utils.alerte(context, "Paiement non confirmé", "Nous n'avons pas pu savoir si votre paiement a été enregistré. Consultez Mes réservations avant de réessayer, ou appelez notre service client au  01-23-45-67-89");
                                }
                                // Dismissed after every branch, including the JSON failure.
                                mDialog.dismiss();

                            }
                        }
                        new PaiementLoader(context, "Paiement en cours").execute(queryPaiement);
                    }
                        }
                    });

                    // The spinner is dismissed only after both handlers have been attached, so the
                    // user cannot tap them before they are wired.
                    mDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On failure the spinner is dismissed before the alert, and the picker and pay
                    // button stay without handlers.
                    mDialog.dismiss();
                    Utils.alerte(context, "Chargement impossible", "Vos moyens de paiement n'ont pas pu être chargés. Vérifiez votre connexion et réessayez.");
                }

            }
        }

        // Queued after the reservation request; the pay handler it installs reads the resa_id set
        // by that earlier task.
        new CartesLoader(context, "Récupération de votre historique en cours").execute(queryCartes);
        // get_client_braintree_token returns the client token that the new-card dialog uses when
        // the user asks to keep the card.
        String queryToken = "queries_clients.php?query=get_client_braintree_token&client_id="+client_id+"&client_hashkey="+hashkey;

        class TokenLoader extends AsyncTask<String, String, String> {
            ProgressDialog mDialog;
            HttpURLConnection urlConnection;
            private Context mContext;
            private String loadingMessage;
            public TokenLoader(Context context, String message) {
                this.mContext = context;
                this.loadingMessage = message;
            }
            @Override
            protected String doInBackground(String... args) {
                StringBuilder result = new StringBuilder();
                try {
                    URL url = new URL(mContext.getString(R.string.api_url) + args[0].replace(" ", "%20"));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                    urlConnection.addRequestProperty("Cache-Control", "max-age=0");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "text/plain");
                    urlConnection.setRequestProperty("charset", "utf-8");
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    Log.i("TEST INPUT STREAM DANS CLASSE GETDATA",in.toString());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    Log.i("TEST READER DANS CLASSE GETDATA",reader.toString());
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Log.i("error", e.toString());
                }finally {
                    if (urlConnection != null){
                        urlConnection.disconnect();
                    }
                }

                return result.toString();
            }

            @Override
            protected void onPreExecute() {
                // The spinner is dismissed in both branches of onPostExecute.
                mDialog = ProgressDialog.show(mContext, "Chargement",loadingMessage, true);
                mDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    JSONObject j = new JSONObject(result);
                    // Stored statically for BraintreeFragment.newInstance in the new-card dialog's
                    // "souvenir" branch.
                    client_token=j.getString("token");
                    mDialog.dismiss();
                } catch (JSONException e) {
                    // No alert is shown on this path; client_token keeps its previous value, null
                    // when nothing has loaded it yet.
                    e.printStackTrace();
                    mDialog.dismiss();
                }

            }
        }

        // Started last; nothing else in onCreate waits for any of the four tasks.
        new TokenLoader(context, "Sécurisation des données").execute(queryToken);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nouvelle_reservation_activity_finaliser, menu);
        // Returning true makes the inflated menu, including the cart item, appear in the action
        // bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


       // Set by every branch so that one return statement reports whether the click was consumed.
       boolean handled=false;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch(item.getItemId()){
            case android.R.id.home:
                // Returns to the declared parent activity and closes this screen without paying.
                NavUtils.navigateUpFromSameTask(this);
                handled=true;
                break;
            case R.id.action_cart:
                // Builds a text summary of the booking: pickup block, return block, then the
                // options list from ResaEnCoursLoader's reply.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Détail de votre réservation");
                String alert1 = "PRISE EN CHARGE";
                String alert2 = "Le "+Utils.formatDate(aller_date) + " à "+ Utils.formatHeure(aller_date);
                String alert3 = aller_terminal_nom;
                String alert4 = "ATTÉRRISSAGE";
                String alert5 = "Le "+Utils.formatDate(retour_date)+ " à "+ Utils.formatHeure(retour_date);
                String alert6 = retour_terminal_nom;
                // Blocks are separated by blank lines; options_liste keeps the exact text returned
                // by the server.
                alertDialog.setMessage(alert1 +"\n"+alert2 +"\n"+alert3 +"\n\n"+alert4 +"\n"+alert5 +"\n"+alert6 + "\n\nOPTIONS\n"+options_liste);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // should be empty
                    }
                });
            alertDialog.show();
                handled=true;
                break;
            default:
                // Other items fall back to the default handling and its result.
                handled= super.onOptionsItemSelected(item);
                break;
        }
       return handled;
    }

    /**
     * Shows a list dialog of labels c with parallel ids cID; both arrays must have the same
     * length. Picking an entry writes its integer id into toModify[0] and sets button's text,
     * except for the "custom" id, which instead opens a card-entry dialog that completes through
     * the Braintree callbacks. Every id other than "custom" must parse as an int.
     */
    public void selectDialogCustom(final Context context,final TextView button, final CharSequence[] c, final CharSequence[] cID, final Integer[] toModify, String title) {


        // Custom adapter so every row uses the list_items_dialog layout and its title view rather
        // than the default row style.
        ListAdapter adapter = new ArrayAdapter<CharSequence>(context, R.layout.list_items_dialog, c) {

            ViewHolder holder;

            class ViewHolder {

                TextView title;

            }

            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Rows are inflated once and then recycled; the ViewHolder in the tag avoids
                // repeating findViewById for reused rows.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_items_dialog, null);

                    holder = new ViewHolder();

                    holder.title = (TextView) convertView.findViewById(R.id.title);


                    convertView.setTag(holder);

                } else {

                    holder = (ViewHolder) convertView.getTag();
                }

                // The label is set on every call because a recycled row may still show the text of
                // another position.
                holder.title.setText(c[position]);

                return convertView;

            }

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A styled TextView replaces the standard dialog title so it can be centred and drawn in
        // the blue border style.
        TextView myMsg = new TextView(context);
        myMsg.setText(title);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(20);
        myMsg.setPadding(20, 20, 20, 20);
        myMsg.setBackgroundResource(R.drawable.border_bottom_top__blue_layout);
        myMsg.setTextColor(Color.rgb(71, 199, 234));
        builder.setCustomTitle(myMsg);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The "new card" entry does not change the selection here; token[0] is only set
                // once onPaymentMethodNonceCreated receives a nonce.
                if(cID[which].equals("custom")){
                    Log.i("CLICK ON CUSTOM FIELD", ""+ which);
                    // The platform fragment manager matches the android.app.DialogFragment used
                    // below.
                    FragmentManager manager = getFragmentManager();


                    // Dialog with card number, expiry and CVV fields; submitting starts Braintree
                    // tokenization and hides the dialog without waiting for the result.
                    class CustomCardDialog extends DialogFragment {


                        @Nullable
                        @Override
                        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                            // The title feature must be requested before the dialog's content is
                            // created, which is why it happens here, at the start of onCreateView.
                            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            View view = inflater.inflate(R.layout.custom_card_dialog, null);
                            view.setBackgroundColor(Color.WHITE);
                            Button newCreditCard= (Button) view.findViewById(R.id.new_credit_card);
                            final EditText cbnum = (EditText) view.findViewById(R.id.card);
                            final EditText expiry = (EditText) view.findViewById(R.id.expiration);
                            final EditText cvv = (EditText) view.findViewById(R.id.cvv);
                            final CheckBox souvenir = (CheckBox) view.findViewById(R.id.checkBoxSouvenir);
                            newCreditCard.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        // The spinner stays visible after the card dialog hides;
                                        // only onPaymentMethodNonceCreated or onError hide it.
                                        carteDial=ProgressDialog.show(context, "Chargement", "Veuillez patienter", true);
                                        carteDial.show();

                                        // When the box is checked the client token from
                                        // TokenLoader is used as the authorization; otherwise the
                                        // literal authorization string below is used.
                                        if(souvenir.isChecked()){
                                            //client token
                                            mBraintreeFragment = BraintreeFragment.newInstance(NouvelleReservationActivityFinaliser.this, client_token);
                                            CardBuilder cardBuilder = new CardBuilder()
                                                    .cardNumber(cbnum.getText().toString())
                                                    .expirationDate(expiry.getText().toString())
                                                    .cvv(cvv.getText().toString());
                                            // Tokenization runs asynchronously; the lines below
                                            // run before any result arrives.
                                            Card.tokenize(mBraintreeFragment, cardBuilder);
                                            TextView car_sel = (TextView) findViewById(R.id.carte_select);
                                            // The typed card number is shown as the selection at
                                            // once, and onError replaces it if the card is
                                            // refused.
                                            car_sel.setText(cbnum.getText().toString());
                                            Log.i("TOKENIZATION CARD", cardBuilder.getResponsePaymentMethodType());
                                            // The dialog is hidden rather than dismissed, while
                                            // carteDial keeps blocking the screen.
                                            getDialog().hide();
                                        }
                                        else{
                                            //use client by default TOKEN
                                            mBraintreeFragment = BraintreeFragment.newInstance(NouvelleReservationActivityFinaliser.this, "YOUR_BRAINTREE_TOKENIZATION_KEY");
                                            CardBuilder cardBuilder2 = new CardBuilder()
                                                    .cardNumber(cbnum.getText().toString())
                                                    .expirationDate(expiry.getText().toString())
                                                    .cvv(cvv.getText().toString());
                                            // Same request as the first branch, differing only in
                                            // the authorization passed to newInstance.
                                            Card.tokenize(mBraintreeFragment, cardBuilder2);
                                            TextView car_sel = (TextView) findViewById(R.id.carte_select);
                                            car_sel.setText(cbnum.getText().toString());
                                            Log.i("TOKENIZATION CARD2", cardBuilder2.getResponsePaymentMethodType());
                                            getDialog().hide();
                                        }


                                    }
                                    catch(InvalidArgumentException e) {
                                        // Raised when BraintreeFragment.newInstance rejects the
                                        // authorization; onError clears the selection and hides
                                        // the spinner shown above.
                                        onError(e);
                                        }
                                }
                            });
                            // inserts the "/" separator after the month of the expiry date
                            expiry.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                                    // A fresh key listener is attached after each text change and
                                    // captures the current text, replacing the previous listener.
                                    expiry.setOnKeyListener(new View.OnKeyListener() {
                                        @Override
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                            // For a key other than delete while the text is two
                                            // characters long, for example "12", the text becomes
                                            // "12/" and the cursor moves to its end. Delete is
                                            // excluded so that erasing the slash does not add it
                                            // back.
                                            if (keyCode != KeyEvent.KEYCODE_DEL && s.length() == 2) {
                                                expiry.setText(s + "/");
                                                expiry.setSelection(expiry.length());
                                            }
                                            // Returning false lets the EditText still handle the
                                            // key itself after the slash is added.
                                            return false;
                                        }

                                    });
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });


                            return view;
                        }
                    }
                    // Shown through the platform manager under a fixed tag.
                    new CustomCardDialog().show(manager, "CustomCardDialog");

                }
                else {
                    // Saved-card choice: its index string is parsed into toModify[0], and
                    // payment_by_nonce goes back to 0 in case a new card had been tokenized
                    // before.
                    button.setText(c[which]);
                    payment_by_nonce=0;
                    toModify[0] = Integer.parseInt((String) cID[which]);
                    Log.i("CHANGE TEST TOKEN", ""+which);
                }

            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Braintree success callback for a card typed in the dialog; it relies on CartesLoader having
     * already allocated cartes with its spare last slot.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // the new card takes the last slot of cartes and becomes the selected payment method
        String nonce = paymentMethodNonce.getNonce();
        // With 2 saved cards, cartes has length 3, so the nonce goes into cartes[2] and token[0]
        // becomes 2, which the pay button then sends as the token.
        cartes[cartes.length-1] = new Carte();
        cartes[cartes.length-1].token=nonce;
        token[0]=cartes.length-1;
        // Tells the payment request that the token is a nonce, not a saved-card token.
        payment_by_nonce=1;
        // Ends the spinner started when the card form was submitted.
        carteDial.hide();
        Log.i("HERE IS THE NONCE", "nonce received");
    }
    /**
     * Braintree failure callback, also called directly when the authorization is rejected: clears
     * the shown card, sets the selection back to -1 so the pay button asks for a method again,
     * hides the spinner and shows a toast.
     */
    @Override
    public void onError(Exception error) {
        TextView car_sel = (TextView) findViewById(R.id.carte_select);
        car_sel.setText("Sélectionnez un moyen de paiement");
        token[0]=-1;
        carteDial.hide();
        Toast.makeText(getApplicationContext(),"Informations carte invalide",Toast.LENGTH_LONG).show();
    }


}
