/*
 * Collects the outbound and return zone, spot, date and time for a new reservation, then opens the
 * price screen with them. The chosen values live in static one-element arrays, with 0 or "0"
 * meaning not chosen. These arrays are handed to DateDialog, TimeDialog and Utils.selectDialog,
 * and the button handler later reads them back. onStart wires the two info icons and starts a
 * background request for the zone list; when that request returns, it attaches the date, time,
 * zone and spot listeners. A spot tap may start a second request for the spots of the chosen zone,
 * and the button checks every holder before goToPrix builds the intent.
 */
package com.myapp.ector.ector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the navigation drawer; the drawer fragment calls back into onNavigationDrawerItemSelected,
 * which swaps in a PlaceholderFragment whose attachment then sets the title through
 * onSectionAttached.
 */
public class NouvelleReservationActivity extends ActionBarActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Each holder is a one-element array, so the same array object can be passed to a dialog or
     * helper and element 0 read afterwards. Being static, they are shared by every instance of
     * this activity and keep their values for as long as the class stays loaded.
     */
    public static Integer[] departZoneId = {0};
    public static Integer[] retourZoneId = {0};
    public static Integer[] departSpotId = {0};
    public static Integer[] retourSpotId = {0};
    /**
     * The date and time strings are kept apart here and only joined with a space in goToPrix; "0"
     * marks a value not yet chosen.
     */
    public static String[] departDateResa = {"0"};
    public static String[] departTimeResa = {"0"};
    public static String[] retourDateResa = {"0"};
    public static String[] retourTimeResa = {"0"};

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Alias of the activity for the anonymous listeners and loaders below, where a bare this would
     * refer to the listener or task instead.
     */
    final NouvelleReservationActivity context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_nouvelle_reservation);

        // Only the zone ids are cleared for a new screen, as its zone labels show no zone. Spot
        // ids, dates and times keep their earlier values.
        departZoneId[0] = 0;
        retourZoneId[0] = 0;

        // The drawer fragment is declared in the layout, so it is fetched by id rather than
        // created here; setUp then ties it to the DrawerLayout so it can open and close.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Starts as the activity title; onSectionAttached may replace it, and restoreActionBar
        // shows it.
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // This button is the only path to the price screen, and it opens that screen only when
        // every field is filled and the dates are in order.
        Button goToPrices = (Button) findViewById(R.id.ButtonNouvelleReservation1);
        goToPrices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date depart = null;
                Date retour = null;
                // A new formatter is built on each tap; with this pattern a label reading
                // "5/3/2015" parses to 5 March 2015.
                SimpleDateFormat sdf = new SimpleDateFormat("d/M/y");
                TextView departDate = (TextView) findViewById(R.id.depart_date);
                TextView retourDate = (TextView) findViewById(R.id.retour_date);
                String dep = departDate.getText().toString();
                String ret = retourDate.getText().toString();

                //parse date string into date object
                try {
                    Log.i("TEST DATE PARSE BEFORE", dep);
                    // If either string fails to parse, for example a label that still shows its
                    // placeholder, the date left unparsed stays null and counts as missing below.
                    depart = sdf.parse(dep);
                    retour = sdf.parse(ret);
                    Log.i("TEST DATES", depart + " " + retour);

                } catch (ParseException e) {
                    e.printStackTrace();

                }
                // At this point either date may still be null, which the check below treats the
                // same as an empty field.
                Log.i("TEST DATE PARSE", depart + " " + retour);
                // Both labels must hold a date, and every holder must differ from its "not chosen"
                // sentinel, which is 0 for ids and "0" for strings, before the dates are compared.
                if (depart != null && retour != null && departZoneId[0] != 0 && retourZoneId[0] != 0 && departSpotId[0] != 0 && retourSpotId[0] != 0 && !departDateResa[0].equals("0") && !retourDateResa[0].equals("0") && !departTimeResa[0].equals("0") && !retourTimeResa[0].equals("0")) {
                    // Only the calendar days are compared, never the chosen times. A return on the
                    // same day as the departure gives 0 and goes on to goToPrix; for example,
                    // 12/3/2015 and 12/3/2015 pass even if the return time is earlier.
                    if (retour.compareTo(depart) < 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Dates invalides");
                    alertDialog.setMessage("Votre date de retour doit être ultérieure à votre date de départ");
                    // The OK listener is empty, so pressing it just closes the dialog and leaves
                    // every field as it was.
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                    } else {
                        goToPrix();
                    }
                } else {
                    // Reached when a date label does not parse or any holder still has its
                    // sentinel, so the user sees one general message rather than which field is
                    // missing.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Informations manquantes");
                    alertDialog.setMessage("Veuillez renseigner tous les champs.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                }

            }

        });
    }

    @Override
    public void onStart() {
        // onStart runs each time the activity becomes visible again, so the info listeners and the
        // zone request below are set up anew on each return to this screen.
        super.onStart();

        final ImageView info_aller = (ImageView) findViewById(R.id.info_aller);
        final ImageView info_retour = (ImageView) findViewById(R.id.info_retour);

        // The two info icons only show fixed help texts; they read and change no reservation
        // state.
        info_aller.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Informations prise en charge");
                alertDialog.setMessage("Renseignez le lieu et l’horaire auxquels vous souhaitez être pris en charge au dépose-minute.");
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();
            }
        });
        info_retour.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Information sur la restitution");
                alertDialog.setMessage("Renseignez le lieu et l’horaire d’arrivée de votre vol ou train retour.");
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();
            }
        });

        // Relative path; the loader prefixes it with the api_url string resource to form the full
        // address.
        String query = "queries_clients.php?query=get_zones";

        // Local AsyncTask that performs a GET for the given path off the UI thread. It returns the
        // body as one string, or whatever was read before an error, which may be empty.
        // onPostExecute then turns the zone JSON into choice lists and binds the field listeners.
        class ReservationInputsLoader extends AsyncTask<String, String, String> {
            HttpURLConnection urlConnection;
            ProgressDialog mDialog;
            private Context mContext;
            private String loadingMessage;
            /**
             * The context is kept for the api_url resource lookup and for the progress dialog,
             * which needs an activity to show in.
             */
            public ReservationInputsLoader (Context context, String message){
                mContext = context;
                loadingMessage = message;
            }
            @Override
            protected String doInBackground(String... args) {
                // Lines are appended without separators, so the newlines of the response are lost;
                // a JSON body still parses the same.
                StringBuilder result = new StringBuilder();
                try {
                    // Only spaces in the path are encoded as %20; any other character is used in
                    // the URL as given.
                    URL url = new URL(mContext.getString(R.string.api_url) + args[0].replace(" ", "%20"));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                    // addRequestProperty appends, so the request carries both Cache-Control values
                    // rather than the second replacing the first.
                    urlConnection.addRequestProperty("Cache-Control", "max-age=0");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "text/plain");
                    urlConnection.setRequestProperty("charset", "utf-8");
                    // getInputStream performs the request; a network failure or an error status
                    // throws here and lands in the catch below, so nothing is appended.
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

                    // The finally block disconnects on every path, including the exception path
                    // where the disconnect inside try was skipped.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                // On any failure this is an empty or partial string, and onPostExecute will then
                // fail to build a JSONArray from it.
                return result.toString();
            }
            @Override
            protected void onPreExecute() {
                // Things to be done before execution of long running operation. For
                // example showing ProgessDialog
                mDialog = ProgressDialog.show(this.mContext, "Chargement", loadingMessage, true);
                mDialog.show();

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);


                // Runs on the UI thread, which is why it may call findViewById and attach
                // listeners directly.
                List<String> listItems = new ArrayList<String>();
                List<String> idItems = new ArrayList<String>();
                CharSequence[] c = {};
                CharSequence[] cID = {};

                try {

                    JSONArray arr = new JSONArray(result);

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jObj = arr.getJSONObject(i);

                        Log.i("JSON ZONES", jObj.getString("name"));
                        listItems.add(jObj.getString("name"));
                        idItems.add(jObj.getString("id"));
                        // Both arrays are rebuilt from the lists on every pass, so after the loop
                        // they hold every name and id in response order, paired by index. For
                        // example, [{"id":"3","name":"Nord"}] gives c = {"Nord"} and cID = {"3"};
                        // an empty JSON array leaves both empty.
                        c = listItems.toArray(new CharSequence[listItems.size()]);
                        // Sized by listItems, which always has the same length as idItems because
                        // each pass adds one entry to each.
                        cID = idItems.toArray(new CharSequence[listItems.size()]);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // After a parse error, c and cID keep whatever was built before it, possibly
                    // nothing, and the code below still binds every listener with those arrays.
                    Utils.alerte(context, "Chargement impossible", "Les lieux n'ont pas pu être chargés. Vérifiez votre connexion et réessayez.");
                }


                // The date and time labels get their tap handlers only here, once the zone request
                // has finished.
                TextView departDate = (TextView) findViewById(R.id.depart_date);
                departDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog receives the tapped label and the departure date holder, so
                        // the picked date can be shown and stored where the button check and
                        // goToPrix read it.
                        DateDialog departDialog = new DateDialog(v, departDateResa);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        departDialog.show(ft, "DatePicker");
                    }
                });
                TextView departTime = (TextView) findViewById(R.id.depart_time);
                departTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Same pattern as the date label, with the departure time holder; the
                        // return labels below use the retour holders.
                        TimeDialog departDialog = new TimeDialog(v, departTimeResa);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        departDialog.show(ft, "TimePicker");
                    }
                });
                TextView retourDate = (TextView) findViewById(R.id.retour_date);
                retourDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DateDialog retourDialog = new DateDialog(v, retourDateResa);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        retourDialog.show(ft, "DatePicker");
                    }
                });
                TextView retourTime = (TextView) findViewById(R.id.retour_time);
                retourTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TimeDialog retourDialog = new TimeDialog(v, retourTimeResa);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        retourDialog.show(ft, "TimePicker");
                    }
                });
                // Dismissed only after all listeners are attached; on a parse error the alert
                // above is shown before this dismissal.
                mDialog.dismiss();

                // Final copies let the zone and spot listeners use the parsed lists; they are
                // fixed for this loader run and refreshed only by the next onStart.
                final CharSequence[] finalC = c;
                final CharSequence[] finalCID = cID;

                final TextView departZone = (TextView) findViewById(R.id.depart_zone);
                departZone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Utils u = new Utils();
                        // Opens the zone chooser with the zone names and ids and the departure
                        // zone holder. The spot label and id are reset right after, because a spot
                        // belongs to one zone and must be chosen again for a new zone.
                        u.selectDialog(context, departZone, finalC, finalCID, departZoneId, "Lieu de départ");
                        TextView departSpotInit = (TextView) findViewById(R.id.depart_spot);
                            departSpotInit.setText("EMPLACEMENT");
                            departSpotId[0] = 0;
                    }
                    });

                        // A spot tap has two outcomes: load the spots of the chosen zone, or, when
                        // no zone is chosen yet or a spot is already set, clear the spot and
                        // reopen the zone chooser.
                        final TextView departSpot = (TextView) findViewById(R.id.depart_spot);
                        departSpot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Spots are fetched only when a zone is set and no spot is; with
                                // zone 0 there would be no valid zone_id to send.
                                if (departZoneId[0] != 0 && departSpotId[0] == 0) {
                                // The zone id becomes a query parameter; a departure zone of 4
                                // gives "...get_spots_par_zone&zone_id=4".
                                String query2 = "queries_clients.php?query=get_spots_par_zone&zone_id=" + departZoneId[0].toString();
                                // Same request code as ReservationInputsLoader, except that the
                                // spot objects carry their label under "nom" rather than "name".
                                class TerminalLoader1 extends AsyncTask<String, String, String> {
                                    HttpURLConnection urlConnection;
                                    ProgressDialog mDialog;
                                    private Context mContext;
                                    private String loadingMessage;

                                    public TerminalLoader1(Context context, String message) {
                                        mContext = context;
                                        loadingMessage = message;
                                    }

                                    @Override
                                    protected String doInBackground(String... args) {
                                        // Request and reading behave as in the zone loader: lines
                                        // joined without separators, and an empty or partial
                                        // string on failure.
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

                                            if (urlConnection != null)
                                                urlConnection.disconnect();
                                        }
                                        return result.toString();
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        // Things to be done before execution of long running operation. For
                                        // example showing ProgessDialog
                                        mDialog = ProgressDialog.show(this.mContext, "Chargement", loadingMessage, true);
                                        mDialog.show();

                                    }

                                    @Override
                                    protected void onPostExecute(String result) {
                                        super.onPostExecute(result);


                                        // Fresh lists per response, so spots from an earlier zone
                                        // never mix into this one.
                                        List<String> listItems2 = new ArrayList<String>();
                                        List<String> idItems2 = new ArrayList<String>();
                                        CharSequence[] c2 = {};
                                        CharSequence[] cID2 = {};

                                        try {

                                            JSONArray arr2 = new JSONArray(result);

                                            for (int i = 0; i < arr2.length(); i++) {
                                                JSONObject jObj2 = arr2.getJSONObject(i);

                                                Log.i("JSON ZONES", jObj2.getString("nom"));
                                                listItems2.add(jObj2.getString("nom"));
                                                idItems2.add(jObj2.getString("id"));
                                                // Rebuilt on each pass, as in the zone loader, so
                                                // names and ids stay aligned by index.
                                                c2 = listItems2.toArray(new CharSequence[listItems2.size()]);
                                                cID2 = idItems2.toArray(new CharSequence[listItems2.size()]);

                                            }
                                            // Dismissed inside the try on success and again in the
                                            // catch on failure, so the progress dialog closes on
                                            // either path.
                                            mDialog.dismiss();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            mDialog.dismiss();
                                            Utils.alerte(context, "Chargement impossible", "Les emplacements n'ont pas pu être chargés. Vérifiez votre connexion et réessayez.");
                                        }
                                        Utils u = new Utils();
                                        // The chooser opens even after a failed load, then with an
                                        // empty or partial list. This longer overload also
                                        // receives the return spot holder and the return spot
                                        // label.
                                        u.selectDialog(context, departSpot, c2, cID2, departSpotId, "Terminal de départ", null, retourSpotId, (TextView) findViewById(R.id.retour_spot));

                                    }
                                }

                                // A new task is built on each tap, since an AsyncTask instance can
                                // run only once.
                                new TerminalLoader1(context, "Chargement des données").execute(query2);

                            }
                                else{
                                    Utils u = new Utils();
                                    // The spot id is cleared before the zone chooser opens, so a
                                    // later check or goToPrix never sees a spot left from a zone
                                    // being changed.
                                    departSpotId[0] = 0;

                                    // Reopens the departure zone chooser with the same lists; the
                                    // extra arguments are the spot label, the return zone holder
                                    // and the zone label itself.
                                    u.selectDialog(context, departZone, finalC, finalCID, departZoneId, "Lieu de départ", departSpot, retourZoneId, departZone);

                                }


                            }
                        });


                // Mirrors the departure zone handling: choose a zone, then reset the return spot
                // label and id because the old spot may belong to another zone.
                final TextView retourZone = (TextView) findViewById(R.id.retour_zone);
                retourZone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Utils u = new Utils();
                        u.selectDialog(context, retourZone, finalC, finalCID, retourZoneId, "Lieu de retour");
                        TextView retourSpotInit = (TextView) findViewById(R.id.retour_spot);
                        retourSpotInit.setText("EMPLACEMENT");
                        retourSpotId[0] = 0;
                    }
                    });
                        final TextView retourSpot = (TextView) findViewById(R.id.retour_spot);

                        retourSpot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Same guard as on the departure side: fetch only with a zone
                                // chosen and no spot yet set.
                                if (retourZoneId[0] != 0 && retourSpotId[0] == 0) {
                                String query3 = "queries_clients.php?query=get_spots_par_zone&zone_id=" + retourZoneId[0].toString();
                                // Same as TerminalLoader1, but its result fills only the return
                                // spot holder.
                                class TerminalLoader2 extends AsyncTask<String, String, String> {
                                    HttpURLConnection urlConnection;
                                    ProgressDialog mDialog;
                                    private Context mContext;
                                    private String loadingMessage;

                                    public TerminalLoader2(Context context, String message) {
                                        mContext = context;
                                        loadingMessage = message;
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

                                            if (urlConnection != null)
                                                urlConnection.disconnect();
                                        }
                                        return result.toString();
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        // Things to be done before execution of long running operation. For
                                        // example showing ProgessDialog
                                        mDialog = ProgressDialog.show(this.mContext, "Chargement", loadingMessage, true);
                                        mDialog.show();

                                    }

                                    @Override
                                    protected void onPostExecute(String result) {
                                        super.onPostExecute(result);


                                        List<String> listItems2 = new ArrayList<String>();
                                        List<String> idItems2 = new ArrayList<String>();
                                        CharSequence[] c2 = {};
                                        CharSequence[] cID2 = {};

                                        try {

                                            // An empty body from a failed request makes this
                                            // throw, which leads to the alert in the catch.
                                            JSONArray arr2 = new JSONArray(result);

                                            for (int i = 0; i < arr2.length(); i++) {
                                                JSONObject jObj2 = arr2.getJSONObject(i);

                                                Log.i("JSON ZONES", jObj2.getString("nom"));
                                                listItems2.add(jObj2.getString("nom"));
                                                idItems2.add(jObj2.getString("id"));
                                                c2 = listItems2.toArray(new CharSequence[listItems2.size()]);
                                                cID2 = idItems2.toArray(new CharSequence[listItems2.size()]);

                                            }
                                            mDialog.dismiss();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            mDialog.dismiss();
                                            Utils.alerte(context, "Chargement impossible", "Les emplacements n'ont pas pu être chargés. Vérifiez votre connexion et réessayez.");
                                        }
                                        Utils u = new Utils();
                                        // Uses the plain overload, so unlike the departure side no
                                        // other holder or label is passed along.
                                        u.selectDialog(context, retourSpot, c2, cID2, retourSpotId, "Terminal de retour");

                                    }
                                }

                                // Started from the tap handler; its onPostExecute opens the spot
                                // chooser once the spots arrive.
                                new TerminalLoader2(context, "Chargement des données").execute(query3);
                            }
                                else{
                                    Utils u = new Utils();
                                    // Clears the spot first so the return zone can be chosen again
                                    // without an old spot staying set.
                                    retourSpotId[0] = 0;

                                    // Passes retourZoneId both as the holder to fill and as the
                                    // extra holder argument, and retourZone as both the target
                                    // label and the trailing label.
                                    u.selectDialog(context, retourZone, finalC, finalCID, retourZoneId, "Lieu de retour", retourSpot, retourZoneId, retourZone);

                                }
                            }});


            }
                }
        // Starts the zone request; every zone, spot, date and time listener above is attached only
        // when it completes.
        new ReservationInputsLoader (this, "Chargement des données").execute(query);


    }




    /**
     * Called only after the button check, so each holder already differs from its sentinel. Zone
     * and terminal ids go in as numbers, and the date and time holders are joined with a space.
     * For example, holders "A" and "B" give the extra "A B".
     */
    public void goToPrix() {

        Intent intent = new Intent(context, NouvelleReservationActivityPrix.class);
        intent.putExtra("aller_zone", departZoneId[0]);
        intent.putExtra("aller_date", departDateResa[0]+" "+departTimeResa[0]);
        intent.putExtra("aller_terminal", departSpotId[0]);
        TextView dt = (TextView) findViewById(R.id.depart_spot);
        // The terminal name is taken from the label's current text rather than a holder, so it is
        // whatever selectDialog last displayed there.
        String nomCompletSpotDepart = dt.getText().toString();
        Log.i("TEST TERM", nomCompletSpotDepart);
        intent.putExtra("aller_terminal_nom", nomCompletSpotDepart);
        intent.putExtra("retour_zone", retourZoneId[0]);
        intent.putExtra("retour_date", retourDateResa[0]+" "+retourTimeResa[0]);
        intent.putExtra("retour_terminal", retourSpotId[0]);
        TextView rt = (TextView) findViewById(R.id.retour_spot);
        String nomCompletSpotRetour = rt.getText().toString();
        intent.putExtra("retour_terminal_nom", nomCompletSpotRetour);
        startActivity(intent);
    }
        @Override
        public void onNavigationDrawerItemSelected ( int position){
            // update the main content by replacing fragments
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Section numbers start at 1, so the first drawer item, position 0, becomes section 1.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                    .commit();
        }

        /**
         * Only sections 1 to 3 change the title; any other number leaves mTitle as it was.
         */
        public void onSectionAttached ( int number){
            switch (number) {
                case 1:
                    mTitle = getString(R.string.title_section1);
                    break;
                case 2:
                    mTitle = getString(R.string.title_section2);
                    break;
                case 3:
                    mTitle = getString(R.string.title_section3);
                    break;
            }
        }

        public void restoreActionBar () {
            ActionBar actionBar = getSupportActionBar();
            // Standard navigation mode with the title shown, so the action bar displays mTitle.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }


        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            // The screen's own menu is inflated only while the drawer is closed; with the drawer
            // open, the superclass decides what the action bar shows.
            if (!mNavigationDrawerFragment.isDrawerOpen()) {
                // Only show items in the action bar relevant to this screen
                // if the drawer is not showing. Otherwise, let the drawer
                // decide what to show in the action bar.
                getMenuInflater().inflate(R.menu.nouvelle_reservation, menu);
                restoreActionBar();
                return true;
            }
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            // Handle action bar item clicks here. The action bar will
            // automatically handle clicks on the Home/Up button, so long
            // as you specify a parent activity in AndroidManifest.xml.
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.action_settings) {
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * A placeholder fragment containing a simple view.
         */
        public static class PlaceholderFragment extends Fragment {
            /**
             * The fragment argument representing the section number for a
             * fragment.
             */
            private static final String ARG_SECTION_NUMBER = "section_number";

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            public static PlaceholderFragment newInstance(int sectionNumber) {
                // The section number goes into the arguments bundle rather than a field, so it
                // survives when the framework recreates the fragment.
                PlaceholderFragment fragment = new PlaceholderFragment();
                Bundle args = new Bundle();
                args.putInt(ARG_SECTION_NUMBER, sectionNumber);
                fragment.setArguments(args);
                return fragment;
            }

            /**
             * The framework rebuilds fragments through this empty public constructor, so state
             * must come from the arguments set in newInstance.
             */
            public PlaceholderFragment() {
            }



            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
                // attachToRoot is false because the fragment manager adds the returned view to the
                // container itself.
                View rootView = inflater.inflate(R.layout.fragment_nouvelle_reservation, container, false);


                return rootView;
            }

            @Override
            public void onAttach(Activity activity) {
                // The cast assumes the fragment is always hosted by this activity, and
                // getArguments is non-null only for instances created through newInstance.
                super.onAttach(activity);
                ((NouvelleReservationActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
            }
        }


    }
