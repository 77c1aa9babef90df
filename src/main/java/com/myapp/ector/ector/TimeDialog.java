/*
 * Lets the user pick a time of day for a text field. Built with a TextView and a one-element
 * String array, it opens a 24-hour TimePickerDialog preset to 07:00. onTimeSet refuses picks
 * outside 05:30 to 23:30 with an alert; otherwise it writes, for example, "09H05" into the view
 * and "09:05:00" into slot 0 of the array, which is how the choice reaches the code that opened
 * the dialog.
 */
package com.myapp.ector.ector;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("ValidFragment")
public class TimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Bounds are inclusive: 05:30 and 23:30 pass, 05:29 and 23:31 are refused.
     */
    private int minHour = 5;
    private int maxHour = 23;
    private int minMinute = 30;
    private int maxMinute = 30;

    TextView timeButton;

    String[] toModify;

    /**
     * Used by the system alone, when it recreates the dialog with its screen, after a rotation for
     * example. The field and the holder that the dialog was opened for are gone with the old screen,
     * so onCreate closes it.
     */
    public TimeDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the no-argument constructor leaves toModify null. With setShowsDialog(false) no
        // picker dialog is built, and dismissAllowingStateLoss removes the fragment even after
        // state was saved.
        if (toModify == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    public TimeDialog(View v, String[] time) {
        this.timeButton = (TextView) v;
        this.toModify = time;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date date = null;

        try {
            // Only the hour and minute of the parsed value are used, to preset the picker.
            date = sdf.parse("07:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        Dialog timeDialog = new TimePickerDialog(getActivity(), this, hour, minute, true);

        return timeDialog;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int min) {

        // Trace: 23:45 has hour equal to maxHour and 45 above maxMinute, so it is refused; 05:30
        // matches none of the four tests.
        if (hour < minHour || hour == minHour && min < minMinute || hour > maxHour || hour == maxHour && min > maxMinute) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Heure invalide");
            alertDialog.setMessage("Nos services sont disponibles uniquement entre 05h30 et 23h30.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();

        } else {
            // Hour 9, minute 5 shows "09H05" and stores "09:05:00".
            String time = String.format("%02d", hour) + "H" + String.format("%02d", min);
            timeButton.setText(time);

            toModify[0] = String.format("%02d", hour) + ":" + String.format("%02d", min) + ":00";
        }
    }



}
