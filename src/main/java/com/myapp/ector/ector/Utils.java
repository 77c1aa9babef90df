/*
 * Gathers UI helpers: three list dialogs, a plain alert and two formatters for server date-times.
 * Each selectDialog variant shows the labels in c under a blue custom title. On a pick, it writes
 * the label into a TextView and writes the id at the same position of cID, parsed as an int, into
 * slot 0 of an Integer array, so c and cID must be parallel. formatDate and formatHeure take
 * "yyyy-MM-dd HH:mm..." text and build French display strings from the mois and jours tables.
 */
package com.myapp.ector.ector;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
    /**
     * Index 0 is null so month numbers 1 to 12 index the table directly, e.g. "06" gives "Juin".
     */
    private static String[] mois = {null, "Janvier", "Février", "Mars", "Avril", "Mai", "Juin", "Juillet", "Aout", "Septembre", "Octobre", "Novembre", "Décembre"};
    /**
     * Index 0 is null because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so 1
     * gives "Dim." and 7 gives "Sam.".
     */
    private static String[] jours = {null, "Dim.", "Lun.", "Mar.", "Mer.", "Jeu.", "Ven.", "Sam."};

    /**
     * The widest variant: a pick also sets button2 and toModify2 to the same label and id, then
     * clicks toClick when one is given. button2 and toModify2 are used without a null check, so
     * they must be passed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void selectDialog(final Context context, final TextView button, final CharSequence[] c, final CharSequence[] cID, final Integer[] toModify, String title, final View toClick, final Integer[] toModify2, final TextView button2){

        ListAdapter adapter = new ArrayAdapter<CharSequence>(context, R.layout.list_items_dialog, c) {
            // Holds the last row's holder; each row view keeps its own holder in its tag.
            ViewHolder holder;

            class ViewHolder {
                TextView title;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Rows are inflated only when the list has none to recycle; a recycled row reuses
                // the TextView stored in its tag.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_items_dialog, null);
                    holder = new ViewHolder();

                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(c[position]);

                return convertView;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView myMsg = new TextView(context);
        myMsg.setText(title);
        // The text size 20 is in sp.
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(20);
        myMsg.setPadding(20, 20, 20, 20);
        myMsg.setBackgroundResource(R.drawable.border_bottom_top__blue_layout);
        myMsg.setTextColor(Color.rgb(71,199,234));
        builder.setCustomTitle(myMsg);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                button.setText(c[which]);
                button2.setText(c[which]);
                // Each cID entry must be a String holding an integer, e.g. "12" gives 12; any
                // other entry throws here.
                toModify[0] = Integer.parseInt((String) cID[which]);
                toModify2[0] = Integer.parseInt((String) cID[which]);
                Log.i("CHANGE TEST TOKEN", "" + which);
                // Simulates a tap on toClick after the new values are stored, so its listener sees
                // them.
                if (toClick != null) {
                    toClick.performClick();
                }

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog with one target label and one target array, and no follow-up click.
     */
    public void selectDialog(final Context context, final TextView button, final CharSequence[] c, final CharSequence[] cID, final Integer[] toModify, String title){

        ListAdapter adapter = new ArrayAdapter<CharSequence>(context, R.layout.list_items_dialog, c) {
            ViewHolder holder;

            class ViewHolder {
                TextView title;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_items_dialog, null);
                    holder = new ViewHolder();

                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(c[position]);

                return convertView;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView myMsg = new TextView(context);
        myMsg.setText(title);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(20);
        myMsg.setPadding(20, 20, 20, 20);
        myMsg.setBackgroundResource(R.drawable.border_bottom_top__blue_layout);
        myMsg.setTextColor(Color.rgb(71,199,234));
        builder.setCustomTitle(myMsg);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                button.setText(c[which]);
                toModify[0] = Integer.parseInt((String) cID[which]);
                Log.i("CHANGE TEST TOKEN", "" + which);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as the single-target selectDialog, except that an entry whose id is "custom" only logs
     * the click and leaves the label and array as they were.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void selectDialogCustom(final Context context, final TextView button, final CharSequence[] c, final CharSequence[] cID, final Integer[] toModify, String title){

        ListAdapter adapter = new ArrayAdapter<CharSequence>(context, R.layout.list_items_dialog, c) {
            ViewHolder holder;

            class ViewHolder {
                TextView title;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_items_dialog, null);
                    holder = new ViewHolder();

                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(c[position]);

                return convertView;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView myMsg = new TextView(context);
        myMsg.setText(title);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(20);
        myMsg.setPadding(20, 20, 20, 20);
        myMsg.setBackgroundResource(R.drawable.border_bottom_top__blue_layout);
        myMsg.setTextColor(Color.rgb(71,199,234));
        builder.setCustomTitle(myMsg);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The "custom" entry is matched before any parsing, so it never reaches
                // Integer.parseInt.
                if (cID[which].equals("custom")) {
                    Log.i("CLICK ON CUSTOM FIELD", "" + which);
                } else {

                    button.setText(c[which]);
                    toModify[0] = Integer.parseInt((String) cID[which]);
                    Log.i("CHANGE TEST TOKEN", "" + which);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows an alert with an OK button that tells the user what could not be done.
     */
    public static void alerte(Context context, String titre, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(titre);
        alertDialog.setMessage(message);
        // The listener does nothing; pressing the button closes the alert.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Takes the date part before the first space and splits it on "-" into year, month and day.
     * The parts are rebuilt as "d/M/yyyy" without leading zeros and parsed in the Europe/Paris
     * zone, the same zone the calendar uses, so the weekday read back is the weekday of that
     * calendar date. All three parts must be numeric.
     */
    public static String formatDate(String datetime) {

        String[] dateArr = datetime.split(" ");
        String[] dayArr = dateArr[0].split("-");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        formatter.setTimeZone(calendar.getTimeZone());
        Date date_format;
        try {
            date_format = formatter.parse(Integer.parseInt(dayArr[2])+"/"+Integer.parseInt(dayArr[1])+"/"+Integer.parseInt(dayArr[0]));
            calendar.setTime(date_format);
            int n = calendar.get(Calendar.DAY_OF_WEEK);
            Log.i("DAYZ", "" + date_format);

            // The day keeps its leading zero as written, since only the parse used the integer;
            // day "05" of month "06" gives the weekday, then "05 Juin".
            return jours[n] + " " + dayArr[2] + " " + mois[Integer.parseInt(dayArr[1])];

        } catch (ParseException e) {
            e.printStackTrace();
            // Without a parsed date the weekday is left out, e.g. "05 Juin".
            return dayArr[2] + " " + mois[Integer.parseInt(dayArr[1])];
        }
    }

    /**
     * Needs a space before the time; a time part of "08:30:00" gives "08H30", and the seconds are
     * dropped.
     */
    public static String formatHeure(String datetime) {
        String h = datetime.split(" ")[1];
        String[] hArr = h.split(":");

        return hArr[0] + "H" + hArr[1];
    }
}
