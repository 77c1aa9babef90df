/*
 * Loads the signed-in client's reservations and shows them in a list. onCreate reads client_id and
 * hashkey from the "client" preferences, empty when absent, and builds the query. An inner
 * AsyncTask fetches the query from the api_url base on a background thread while a progress dialog
 * stays up. Back on the main thread, the JSON array becomes Reservation objects for a
 * ReservationAdapter, and a parse failure shows an alert instead. The task and the dialog live in
 * fields so that onDestroy can reach both.
 */
package com.myapp.ector.ector;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the client's paid reservations with {@link ReservationAdapter}.
 */
public class MesReservationsActivity extends ActionBarActivity {

    // The running load, dropped with its dialog when the screen is destroyed.
    AsyncTask<String, String, String> loader;
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_reservations);

        SharedPreferences sharedpreferences = getSharedPreferences("client", Context.MODE_PRIVATE);
        String client_id = sharedpreferences.getString("client_id", "");
        String hashkey = sharedpreferences.getString("hashkey", "");
        // client_id and hashkey go into the query as they are; doInBackground escapes only spaces.
        String query = "queries_clients.php?query=get_resas_client&client_id=" + client_id + "&client_hashkey=" + hashkey;

        class ReservationsLoader extends AsyncTask<String, String, String> {
            HttpURLConnection urlConnection;
            private Context mContext;
            private String loadingMessage;

            public ReservationsLoader(Context context, String message) {
                this.mContext = context;
                this.loadingMessage = message;
            }

            @Override
            protected String doInBackground(String... args) {
                StringBuilder result = new StringBuilder();
                try {
                    // The query is appended to the api_url string, with each space replaced by %20
                    // and nothing else changed.
                    URL url = new URL(mContext.getString(R.string.api_url) + args[0].replace(" ", "%20"));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                } catch (Exception e) {
                    // Any failure is only logged, and the text read so far is returned, possibly
                    // empty. An empty or cut-off body then fails JSON parsing in onPostExecute,
                    // which shows the alert.
                    Log.i("error", e.toString());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // The lines are joined without separators, which JSON parsing does not need.
                return result.toString();
            }

            @Override
            protected void onPreExecute() {
                // The dialog goes into the activity's field rather than the task's, so onDestroy
                // can dismiss it.
                mDialog = ProgressDialog.show(mContext, "Chargement", loadingMessage, true);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    JSONArray arr = new JSONArray(result);
                    // The array is sized from the response, so every index is filled once. An
                    // empty JSON array gives an empty list and no alert.
                    Reservation[] resas = new Reservation[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jObj = arr.getJSONObject(i);
                        Reservation r = new Reservation();
                        // getString also returns a numeric JSON value as text, so id is parsed
                        // from that text.
                        r.id_resa = Integer.parseInt(jObj.getString("id"));
                        r.etape = jObj.getString("etape");
                        r.action = jObj.getString("action");
                        r.aller_date = jObj.getString("aller_date");
                        r.aller_terminal = jObj.getString("aller_terminal");
                        r.aller_zone = jObj.getString("aller_zone");
                        r.retour_date = jObj.getString("retour_date");
                        r.retour_terminal = jObj.getString("retour_terminal");
                        r.retour_zone = jObj.getString("retour_zone");
                        r.aller_terminal_nom = jObj.getString("aller_terminal_nom");
                        r.retour_terminal_nom = jObj.getString("retour_terminal_nom");
                        r.prix = jObj.getString("prix");
                        resas[i] = r;
                    }
                    ListView list = (ListView) findViewById(R.id.reservationsListView);
                    list.setAdapter(new ReservationAdapter(MesReservationsActivity.this, resas));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.alerte(mContext, "Chargement impossible", "Vos réservations n'ont pas pu être chargées. Vérifiez votre connexion et réessayez.");
                }
                // Runs after both success and the alert, so the loading dialog never stays up.
                mDialog.dismiss();
            }
        }

        // execute returns the task itself, which is kept so onDestroy can cancel it.
        loader = new ReservationsLoader(this, "Récupération de vos réservations").execute(query);
    }

    @Override
    protected void onDestroy() {
        // A load still running then is dropped, so it never fills or dismisses a destroyed screen.
        loader.cancel(true);
        // execute runs onPreExecute on this thread before it returns, so mDialog is already set by
        // the time the screen can be destroyed.
        mDialog.dismiss();
        super.onDestroy();
    }
}
