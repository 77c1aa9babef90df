/*
 * Shows where one reservation stands and how to reach its driver. onCreate takes the reservation
 * id from the starting intent and the client id and hash key from the "client" preferences, builds
 * a query path and hands it to a background loader. The loader shows a progress dialog, fetches
 * the body from the api_url resource plus that path, and parses it as one JSON object on the UI
 * thread. The "etape" value picks the texts: "0" and "2" hide the driver block and give the
 * outbound or return meeting, while "1" and "3" show the driver's name and phone, wire the call
 * and SMS buttons and fetch his photo. The loader and dialog sit in fields so onDestroy can stop
 * and close them.
 */
package com.myapp.ector.ector;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationEnCoursActivity extends ActionBarActivity {

    // The running load, dropped with its dialog when the screen is destroyed.
    AsyncTask<String, String, String> loader;
    // Dialogue de Chargement
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_en_cours);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //RECUP l'ID DE RESA DONNÉ EN INPUT
        Intent intent = getIntent();
        // A missing extra gives 0; the empty-string prefix turns the int into text, so id 42
        // becomes "42".
        String resa_id = "" + intent.getIntExtra("resa_id",0);

        //RECUP client_id et hash
        SharedPreferences sharedpreferences = getSharedPreferences("client", Context.MODE_PRIVATE);
        // Both fall back to an empty string when not stored; the query is still built and sent
        // with those values.
        String client_id = sharedpreferences.getString("client_id", "");
        String hashkey = sharedpreferences.getString("hashkey", "");

        //CONSTRUCTION DE LA QUERY

        String query = "queries_clients.php?query=get_resa_by_id&client_id=" + client_id + "&client_hashkey=" + hashkey + "&resa_id=" + resa_id;

        // La hashkey n'est pas écrite dans le log
        Log.i("QUERY TEST ", "queries_clients.php?query=get_resa_by_id&client_id=" + client_id + "&resa_id=" + resa_id);

        //RUN JSON QUERY

        class ResaEnCoursLoader extends AsyncTask<String, String, String> {

            /**
             * Text shown under the "Chargement" title of the progress dialog.
             */
            private String loadingMessage;
            /**
             * Used to read the api_url resource, to show the progress dialog and to show the
             * failure alert.
             */
            private Context mContext;

            // Déclaration d'un gestionnaire de Connexion HTTP;
            HttpURLConnection urlConnection;

            /**
             * Called from onCreate with the activity as context and the message for the dialog.
             */
            public ResaEnCoursLoader(Context context, String message){
                this.mContext = context;
                this.loadingMessage = message;
            }

            /**
             * Runs off the UI thread with args[0] as the query path. It appends every line of the
             * response body into one string. On any exception the error is logged and whatever was
             * read so far is returned, often an empty string, which new JSONObject rejects in
             * onPostExecute, leading to the failure alert.
             */
            @Override
            protected String doInBackground(String... args) {

                StringBuilder result = new StringBuilder();

                try {
                    // Création de l'URL
                    URL url = new URL(mContext.getString(R.string.api_url) + args[0].replace(" ", "%20"));

                    // Ouverture de la connexion
                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setDoOutput(true);

                    // Config de la connexion
                    urlConnection.setInstanceFollowRedirects(false);
                    // addRequestProperty adds rather than replaces, so the request carries both
                    // Cache-Control values, asking caches not to serve a stored copy.
                    urlConnection.addRequestProperty("Cache-Control",
                            "no-cache");
                    urlConnection.addRequestProperty("Cache-Control",
                            "max-age=0");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "text/plain");
                    urlConnection.setRequestProperty("charset", "utf-8");

                    // Retour des données
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    Log.i("TEST INPUT STREAM DANS CLASSE GETDATA", in.toString());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    Log.i("TEST READER DANS CLASSE GETDATA", reader.toString());

                    // Construction des données de retour
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined into one string;
                    // JSON parses the same without them.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Close http connection
                    urlConnection.disconnect();

                } catch (Exception e) {
                    Log.i("error",e.toString());
                } finally {
                    // Runs on every path, so the connection is also released when reading throws
                    // before the disconnect in the try block.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                // Retour du résultat
                return result.toString();
            }

            /**
             * Runs on the UI thread before doInBackground. The indeterminate dialog is stored in
             * the activity's mDialog field, which each step branch, the JSON error path and
             * onDestroy close.
             */
            @Override
            protected void onPreExecute() {
                // Création de la boite de Dialogue
                mDialog = ProgressDialog.show(mContext, "Chargement", loadingMessage, true);
                mDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {

                Log.i("RESULT", result);

                super.onPostExecute(result);

                // On parse les données
                try {

                    // Declared final so the call and SMS click listeners can read the driver's
                    // phone from it later, when a button is pressed.
                    final JSONObject resa = new JSONObject(result);

                    // getString throws JSONException when a key is absent, so a body without "id"
                    // or "aller_date" goes straight to the catch below and its alert.
                    Log.i("JSON ID RESA EN COURS", resa.getString("id"));
                    Log.i("JSON ZONES", resa.getString("aller_date"));

                    TextView textVoiturier = (TextView) findViewById(R.id.voiturierText);
                    TextView textVoiturier2 = (TextView) findViewById(R.id.voiturierText2);

                    TextView textResa1 = (TextView) findViewById(R.id.resaTexte1);

                    // etape is compared as a string; the four branches test "0" to "3".
                    if (resa.getString("etape").equals("0")) {
                        textVoiturier.setText("Votre voiturier Valetto vous sera attribué la veille au soir de votre départ.");

                        LinearLayout blocVoiturier = (LinearLayout) findViewById(R.id.toHide);
                        blocVoiturier.setVisibility(View.GONE);

                        // Utils.formatDate and formatHeure expect "yyyy-MM-dd HH:mm..." text; an
                        // aller_date whose time part is "08:30:00" reads "08H30" here.
                        textResa1.setText("Il vous attendra le " + Utils.formatDate(resa.getString("aller_date")) + ", " + Utils.formatHeure(resa.getString("aller_date")) + " à " + resa.getString("aller_terminal_nom") + " pour prendre en charge votre véhicule");

                        mDialog.dismiss();
                    }

                    else if (resa.getString("etape").equals("1")) {

                        // Step "1": the outbound driver is known, so his name and phone fill the
                        // two texts and the driver block stays visible.
                        textVoiturier.setText(resa.getString("voiturier_nom"));
                        textVoiturier2.setText(resa.getString("voiturier_tel"));
                        textResa1.setText("Il vous attendra le " + Utils.formatDate(resa.getString("aller_date")) + ", " + Utils.formatHeure(resa.getString("aller_date")) + " à " + resa.getString("aller_terminal_nom") + " pour prendre en charge votre véhicule. Contactez le une quinzaine de minutes avant votre arrivée.");

                        Button appel = (Button) findViewById(R.id.appel_voiturier);
                        appel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The phone is read again from resa at click time, not copied when
                                // the listener is set.
                                Uri number = null;
                                try {
                                    number = Uri.parse("tel:" + resa.getString("voiturier_tel"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // ACTION_DIAL opens the dialer with the number filled in; the user
                                // still places the call.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                startActivity(callIntent);
                            }
                        });

                        Button sms = (Button) findViewById(R.id.sms_voiturier);
                        sms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    // The sms scheme with an sms_body extra opens a messaging app
                                    // with the driver's number and this text ready to send.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + resa.getString("voiturier_tel")));
                                    intent.putExtra("sms_body", "Bonjour, j'arrive dans une quinzaine de minutes.");
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The dialog is closed before the photo download starts, so the texts show
                        // while the photo is still loading.
                        mDialog.dismiss();

                        ImageView voiturierJpg = (ImageView) findViewById(R.id.imageView3);

                        // Fetches a picture from a URL off the UI thread, then on the UI thread
                        // passes it with 100 to ImageConverter.getRoundedCornerBitmap and sets the
                        // result on the given view.
                        class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
                            ImageView bmImage;

                            public DownloadImageTask(ImageView bmImage) {
                                this.bmImage = bmImage;
                            }

                            @Override
                            protected Bitmap doInBackground(String... urls) {
                                // Only the first URL passed to execute is used.
                                String urldisplay = urls[0];
                                Bitmap photo = null;
                                try {
                                    // decodeStream returns null when the bytes are not an image,
                                    // and that null is passed on to onPostExecute.
                                    InputStream in = new java.net.URL(urldisplay).openStream();
                                    photo = BitmapFactory.decodeStream(in);
                                    in.close();
                                } catch (Exception e) {
                                    Log.e("Error", e.getMessage());
                                    e.printStackTrace();
                                }
                                return photo;
                            }

                            @Override
                            protected void onPostExecute(Bitmap result) {

                                //ROUND CORNERS
                                Bitmap circularBitmap = ImageConverter.getRoundedCornerBitmap(result, 100);
                                bmImage.setImageBitmap(circularBitmap);
                            }
                        }

                        // The URL comes from the "voiturier_url" field; if that field is missing,
                        // getString throws here and control goes to the catch and its alert.
                        new DownloadImageTask(voiturierJpg)
                                .execute(resa.getString("voiturier_url"));
                    }

                    else if (resa.getString("etape").equals("2")) {
                        // Step "2": the return driver is not yet assigned, so as in step "0" the
                        // driver block is hidden, but the text uses the return date and terminal.
                        textVoiturier.setText("Votre voiturier vous sera attribué la veille au soir de votre retour.");

                        LinearLayout blocVoiturier = (LinearLayout) findViewById(R.id.toHide);
                        blocVoiturier.setVisibility(View.GONE);

                        textResa1.setText("Il vous attendra le " + Utils.formatDate(resa.getString("retour_date")) + ", " + Utils.formatHeure(resa.getString("retour_date")) + " à " + resa.getString("retour_terminal_nom") + " pour vous restituer votre véhicule");


                        mDialog.dismiss();
                    }

                    else if (resa.getString("etape").equals("3")) {

                        // Step "3": the return driver is known; this mirrors step "1" with the
                        // return date and terminal and a different SMS text.
                        Log.i("RESULT ETAPE 3 ", "3 SUCCESS");

                        textVoiturier.setText(resa.getString("voiturier_nom"));
                        textVoiturier2.setText(resa.getString("voiturier_tel"));
                        textResa1.setText("Il vous attendra le " + Utils.formatDate(resa.getString("retour_date")) + ", " + Utils.formatHeure(resa.getString("retour_date")) + " à " + resa.getString("retour_terminal_nom") + " pour vous restituer votre véhicule. Contactez-le dès votre retour.");

                        Button appel = (Button) findViewById(R.id.appel_voiturier);
                        appel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri number = null;
                                try {
                                    number = Uri.parse("tel:" + resa.getString("voiturier_tel"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                startActivity(callIntent);
                            }
                        });

                        Button sms = (Button) findViewById(R.id.sms_voiturier);
                        sms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + resa.getString("voiturier_tel")));
                                    intent.putExtra("sms_body", "Bonjour, je suis de retour.");
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        mDialog.dismiss();

                        ImageView voiturierJpg = (ImageView) findViewById(R.id.imageView3);

                        // Declared again because a local class is visible only in the block that
                        // declares it, so the one from step "1" cannot be reused here.
                        class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
                            ImageView bmImage;

                            public DownloadImageTask(ImageView bmImage) {
                                this.bmImage = bmImage;
                            }

                            @Override
                            protected Bitmap doInBackground(String... urls) {
                                String urldisplay = urls[0];
                                Bitmap photo = null;
                                try {
                                    InputStream in = new java.net.URL(urldisplay).openStream();
                                    photo = BitmapFactory.decodeStream(in);
                                    in.close();
                                } catch (Exception e) {
                                    Log.e("Error", e.getMessage());
                                    e.printStackTrace();
                                }
                                return photo;
                            }

                            @Override
                            protected void onPostExecute(Bitmap result) {

                                //ROUND CORNERS
                                Bitmap circularBitmap = ImageConverter.getRoundedCornerBitmap(result, 100);
                                bmImage.setImageBitmap(circularBitmap);
                            }
                        }

                        new DownloadImageTask(voiturierJpg)
                                .execute(resa.getString("voiturier_url"));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing key or unparsable body ends here: the dialog is closed and the
                    // user is told the reservation could not be loaded.
                    mDialog.dismiss();
                    Utils.alerte(mContext, "Chargement impossible", "Votre réservation n'a pas pu être chargée. Vérifiez votre connexion et réessayez.");
                }
            }

        }

        // execute returns the task itself, which is kept in loader so onDestroy can cancel it.
        loader = new ResaEnCoursLoader(ReservationEnCoursActivity.this, "Actualisation des données").execute(query);
    }

    @Override
    protected void onDestroy() {
        // A load still running then is dropped, so it never fills or dismisses a destroyed screen.
        loader.cancel(true);
        mDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reservation_en_cours, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returns to the parent activity declared in the manifest, clearing the activities
                // above it.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
