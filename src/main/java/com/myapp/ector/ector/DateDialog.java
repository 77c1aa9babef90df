/*
 * Shows a date picker that opens at today's date. It writes the chosen date twice: as display text
 * into the given view, and as an ISO date into slot 0 of an array the caller owns. Only the
 * two-argument constructor wires up the view and the array that onDateSet writes to. When the
 * system rebuilds the fragment, both fields stay null, and onCreate closes it before any picker is
 * built.
 */
package com.myapp.ector.ector;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Lets the user pick a date. The choice goes to dateButton as "d/M/yyyy" text and to toModify[0]
 * as "yyyy-MM-dd".
 */
@SuppressLint("ValidFragment")
public class DateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Receives the display text. The constructor casts the view it is given, so that view must be
     * a TextView.
     */
    TextView dateButton;

    /**
     * A one-element array used as an out parameter; the caller reads index 0 after the pick.
     */
    String[] toModify;

    /**
     * Used by the system alone, when it recreates the dialog with its screen, after a rotation for
     * example. The field and the holder that the dialog was opened for are gone with the old screen,
     * so onCreate closes it.
     */
    public DateDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (toModify == null) {
            // With showsDialog off, the fragment does not build a picker whose result would have
            // nowhere to go.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    public DateDialog(View v, String[] date) {
        this.dateButton = (TextView) v;
        this.toModify = date;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker opens at today's date.
        final Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The month given by the picker starts at 0. Example: 20 December 2026 shows "20/12/2026"
        // and stores "2026-12-20".
        dateButton.setText(day + "/" + (month + 1) + "/" + year);

        // Each part is zero-padded: the year to four digits, the month and day to two. For
        // example, 5 March 2027 shows "5/3/2027" but is stored as "2027-03-05".
        toModify[0] = String.format("%04d", year) + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);
    }
}
