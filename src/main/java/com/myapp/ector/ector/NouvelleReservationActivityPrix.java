/*
 * Shows the price estimate for a new booking. It reads the outbound and return zone, date and
 * terminal from the launching intent into static fields and fills the trip summary views. It also
 * starts a CalculPrix task that queries the server. When the reply arrives on the UI thread, the
 * task fills the options list through optionsAdapter's static setters and shows the price. If the
 * server reports no availability, a dialog sends the user back to NouvelleReservationActivity
 * instead. The confirm button forwards the same trip fields, the price and the encoded options to
 * NouvelleReservationActivityFinaliser.
 */
package com.myapp.ector.ector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NouvelleReservationActivityPrix extends ActionBarActivity {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Trip fields are static strings. Zones and terminals arrive as int extras and are turned into
     * text, so they can be concatenated into the query and passed on as string extras.
     */
    public static String aller_zone, aller_date, retour_zone, retour_date, aller_terminal,
            retour_terminal, aller_terminal_nom, retour_terminal_nom;

    SharedPreferences sharedpreferences;
    /**
     * Kept so the anonymous listeners and the inner task can reach the activity, where this would
     * mean the inner object.
     */
    final NouvelleReservationActivityPrix context = this;
    /**
     * Static and written by CalculPrix.onPostExecute once the server reply is parsed.
     */
    public static TextView textPrix;
    /**
     * Static, so until the task sets it on this screen it holds 0 or the value left by an earlier
     * visit; goToNouvelleReservation3 forwards whatever it holds.
     */
    public static double prix;
    // The running price request, dropped with its dialog when the screen is destroyed.
    CalculPrix calcul;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nouvelle_reservation_activity_prix);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Intent intent = getIntent();
        Log.i("TEST", String.valueOf(intent.getIntExtra("aller_zone", 0)));
        // getIntExtra falls back to 0 when the extra is missing, so a missing zone or terminal is
        // sent on as "0".
        aller_zone = String.valueOf(intent.getIntExtra("aller_zone", 0));
        aller_date = intent.getStringExtra("aller_date");
        aller_terminal = String.valueOf(intent.getIntExtra("aller_terminal", 0));
        aller_terminal_nom = intent.getStringExtra("aller_terminal_nom");

        retour_zone = String.valueOf(intent.getIntExtra("retour_zone", 0));
        retour_date = intent.getStringExtra("retour_date");
        retour_terminal = String.valueOf(intent.getIntExtra("retour_terminal", 0));
        retour_terminal_nom = intent.getStringExtra("retour_terminal_nom");
        textPrix = (TextView) findViewById(R.id.textView2);
        // Relative path only: CalculPrix prefixes it with the api_url resource and escapes spaces
        // as %20. No other character is encoded, so the dates go to the server as they are.
        String query = "queries_clients.php?query=estimation_prix&aller_zone=" + aller_zone + "&aller_date=" + aller_date + "&retour_zone=" + retour_zone
                + "&retour_date=" + retour_date;
        Log.i("QUERY PRIX", query);
        // Kept in calcul so onDestroy can cancel it; the activity serves as the Context for both
        // the progress dialog and the api_url lookup.
        calcul = new CalculPrix(NouvelleReservationActivityPrix.this,"Calcul du prix en cours");
        // execute runs onPreExecute on the UI thread before returning, so the progress dialog
        // exists from here on.
        calcul.execute(query);


        Button buttonNouvelleReservationPrix = (Button) findViewById(R.id.ButtonNouvelleReservation2);
        buttonNouvelleReservationPrix.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToNouvelleReservation3();
            }
        });

        TextView dateAller = (TextView)findViewById(R.id.allerDateViewPrix);
        TextView allerTextViewPrix = (TextView)findViewById(R.id.allerTextViewPrix);
        TextView allerTextViewPrix2 = (TextView)findViewById(R.id.allerTextViewPrix21);

        // The day and the pickup time are both derived from the single aller_date string.
        dateAller.setText("Aller : "+Utils.formatDate(aller_date));
        allerTextViewPrix.setText("Prise en charge : "+Utils.formatHeure(aller_date));
        allerTextViewPrix2.setText(aller_terminal_nom);

        TextView dateRetour = (TextView)findViewById(R.id.retourDateViewPrix);
        TextView retourTextViewPrix = (TextView)findViewById(R.id.retourTextViewPrix);
        TextView retourTextViewPrix21 = (TextView)findViewById(R.id.retourTextViewPrix21);

        // The return leg uses retour_date the same way, for its day and its time.
        dateRetour.setText("Retour : "+Utils.formatDate(retour_date));
        retourTextViewPrix.setText("À : "+Utils.formatHeure(retour_date));
        retourTextViewPrix21.setText(retour_terminal_nom);

        ImageView info_options = (ImageView) findViewById(R.id.info_options);
        // Purely informational: the OK button only closes the dialog.
        info_options.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Informations options");
                alertDialog.setMessage("Les options sont réalisées pendant votre séjour par des professionnels du nettoyage et de l'entretien auto.");
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog.show();
            }
        });
    }



    /**
     * Forwards the trip as it was received, the last parsed price, and an options string from a
     * static call on optionsAdapter, which therefore reads state held on the class rather than on
     * the list's adapter instance.
     */
    public void goToNouvelleReservation3() {
        Intent intent = new Intent(this, NouvelleReservationActivityFinaliser.class);
        intent.putExtra("aller_zone", aller_zone);
        intent.putExtra("aller_date", aller_date);
        intent.putExtra("aller_terminal", aller_terminal);
        intent.putExtra("aller_terminal_nom", aller_terminal_nom);

        intent.putExtra("retour_zone", retour_zone);
        intent.putExtra("retour_date", retour_date);
        intent.putExtra("retour_terminal", retour_terminal);
        intent.putExtra("retour_terminal_nom", retour_terminal_nom);

        // Sent as a double extra, unlike the trip fields, which go on as strings.
        intent.putExtra("prix", prix);
        intent.putExtra("options",optionsAdapter.urlEncodedOptions());
        startActivity(intent);
    }



    @Override
    protected void onDestroy() {
        // A price request still running then is dropped, so it never fills or dismisses a
        // destroyed screen.
        calcul.cancel(true);
        // Never null here, because execute in onCreate already ran onPreExecute, which creates the
        // dialog.
        calcul.mDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nouvelle_reservation_activity_prix, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched below fall through to the superclass so its default handling still
        // applies.
        boolean handled = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Goes to the parent activity declared for this screen in the manifest, rather
                // than simply finishing.
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Fetches the estimate as one string in the background, then parses it on the UI thread and
     * updates the screen. On any failure the result is whatever was read so far, usually empty.
     * Parsing that throws JSONException, which leads to the error alert.
     */
    class CalculPrix extends AsyncTask<String, String, String> {
        ProgressDialog mDialog;
        /**
         * Held as a field so the finally block can disconnect it whether or not reading succeeded.
         */
        HttpURLConnection urlConnection;

        private String loadingMessage;
        private Context mContext;

        public CalculPrix(Context context, String message) {
            mContext = context;
            loadingMessage = message;

        }

        @Override
        protected String doInBackground(String... query) {
            StringBuilder result = new StringBuilder();

            try {
                // The query's spaces become %20, e.g. a date "2015-06-01 10:00" is sent as
                // "2015-06-01%2010:00".
                URL url = new URL(mContext.getString(R.string.api_url) + query[0].replace(" ","%20"));
                 urlConnection= (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setInstanceFollowRedirects(false);
                // addRequestProperty appends rather than replaces, so both Cache-Control
                // directives are sent to keep the estimate from coming out of a cache.
                urlConnection.addRequestProperty("Cache-Control","no-cache");
                urlConnection.addRequestProperty("Cache-Control","max-age=0");
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "text/plain");
                urlConnection.setRequestProperty("charset","utf-8");

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                Log.i("TEST INPUT STREAM DANS CLASSE GETDATA",in.toString());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Log.i("TEST READER DANS CLASSE GETDATA", reader.toString());

                String line;

                // Lines are joined without separators, which leaves a JSON body intact.
                while ((line = reader.readLine()) != null) {

                    result.append(line);

                }

                urlConnection.disconnect();

            }

            catch(Exception e) {

                // Bad URL, network failure or an HTTP error status (getInputStream throws for
                // those) are only logged; the partial or empty text is still returned.
                Log.i("error", e.toString());

            }finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

            }
            return result.toString();
        }

        @Override

        protected void onPreExecute() {
            // Indeterminate dialog, stored in mDialog so onPostExecute and onDestroy can dismiss
            // it.
            mDialog =  ProgressDialog.show(mContext,"Chargement",loadingMessage,true);
            mDialog.show();
        }

        @Override

        protected void onPostExecute(String result){

            super.onPostExecute(result);

            JSONObject jsonObj;
            Log.i("TEST OPTIONS JSON", result);

            try {
                // An empty or malformed body throws here and goes straight to the error alert
                // below.
                jsonObj = new JSONObject(result);
                Log.i("RESULT TEST DISPO", result);

                // Only the value "1" counts as success; anything else shows the no-driver dialog.
                if (jsonObj.getString("ok").equals("1")) {
                    Log.i("JSON TEST PRIX", jsonObj.getString("prix"));

                    //Liste des options


                    String jsonStrOptions = jsonObj.getString("options");

                    // The options value is read as text and parsed again into its own object, with
                    // one entry per option.
                    JSONObject options = new JSONObject(jsonStrOptions);
                    Iterator<String> iter = options.keys();

                    // The five arrays are parallel and sized to the key count. If an entry fails
                    // to parse, index does not advance, so trailing slots stay null.
                    String[] prixOptions = new String[options.length()];
                    String[] idOptions = new String[options.length()];
                    String[] detailsOption = new String[options.length()];
                    Boolean[] checked = new Boolean[options.length()];
                    String[] optionsString = new String[options.length()];
                    int index = 0;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            Object value = options.get(key);
                            JSONObject option = new JSONObject(value.toString());
                            // Only the option whose id is "3" starts checked. For example, entries
                            // with ids "3" and "5" give checked [true, false]; the order follows
                            // options.keys().
                            checked[index] = option.getString("id").equals("3");

                            idOptions[index] = option.getString("id");
                            prixOptions[index] = option.getString("prix");
                            optionsString[index] = option.getString("nom");
                            detailsOption[index] = option.getString("description");
                            index++;

                        } catch (JSONException e) {
                            // Something went wrong!
                        }
                    }



                        // Static setters store the parallel arrays on the class before the
                        // instance is built, and only the names are given to the instance.
                        // Positions must line up with optionsString.
                        optionsAdapter.setChecked(checked);
                        optionsAdapter.setPrix(prixOptions);
                        optionsAdapter.setPrixDetail(detailsOption);
                        optionsAdapter.setIdOptions(idOptions);

                        optionsAdapter optionAdapter = new optionsAdapter(context, optionsString);

                        ListView optionList = (ListView) findViewById(R.id.optionsListView);//récuperer notre widget
                        optionList.setAdapter(optionAdapter);




                    // Parsed after the options, so a JSONException while building them leaves the
                    // price unset and shows the error alert. A value of "42.5" displays as 42.50€,
                    // using the locale's decimal separator.
                    prix = Double.parseDouble(jsonObj.getString("prix"));
                    DecimalFormat decim = new DecimalFormat("0.00");
                    textPrix.setText (decim.format(prix)+"€");




                } else {
                    // Only reached when the reply parsed but ok was not "1".
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Désole :-(");
                    alertDialog.setMessage("Aucun voiturier n'est disponible pour satisfaire votre demande.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts NouvelleReservationActivity as a new screen; this activity is
                            // not finished and stays on the back stack.
                            Intent intent = new Intent(context, NouvelleReservationActivity.class);
                            startActivity(intent);
                        }
                    });
                    alertDialog.show();
                }
                // Dismissed for both outcomes of the ok check; the catch below dismisses it on its
                // own path.
                mDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                mDialog.dismiss();
                // Covers an empty reply, for example after a network error, as well as malformed
                // JSON.
                Utils.alerte(context, "Chargement impossible", "Le prix n'a pas pu être calculé. Vérifiez votre connexion et réessayez.");
            }

        }


    }


}
