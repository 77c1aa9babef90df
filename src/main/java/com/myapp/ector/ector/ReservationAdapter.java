/*
 * Draws each Reservation as a history row. Bookings whose etape is below 4 get a highlighted title
 * and an arrow that opens ReservationEnCoursActivity with the booking id. Later bookings show no
 * arrow. Both trip legs and the total price, formatted to two decimals, fill the rest of the row.
 */
package com.myapp.ector.ector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ReservationAdapter extends ArrayAdapter<Reservation>{

    public ReservationAdapter(Context context, Reservation[] resas) {
        super(context, R.layout.historique_item, resas);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A fresh row is inflated on every call instead of reusing convertView, so colours, arrow
        // text and listeners always start from the layout's defaults.
        View customView = inflater.inflate(R.layout.historique_item, parent, false);

        final Reservation item = getItem(position);
        TextView title = (TextView) customView.findViewById(R.id.resa_title);

        // etape holds numeric text: "2" takes this highlighted branch, "4" or higher the plain
        // one.
        if (Integer.parseInt(item.etape)<4) {
            title.setBackgroundColor(Color.rgb(255,207,1));
            title.setTextColor(Color.BLACK);
            TextView arrow = (TextView) customView.findViewById(R.id.arrow);
            arrow.setTextColor(Color.BLACK);
            arrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ReservationEnCoursActivity.class);
                    // Sent as an int extra under "resa_id".
                    intent.putExtra("resa_id",item.id_resa);
                    getContext().startActivity(intent);
                }
            });
        } else {


            TextView arrow = (TextView) customView.findViewById(R.id.arrow);

            // Empty text hides the arrow, and no listener is attached, so tapping it does nothing.
            arrow.setText("");
        }

        title.setText(item.action);
        TextView dateAller = (TextView) customView.findViewById(R.id.allerDateViewHisto);
        TextView allerTextViewHisto = (TextView) customView.findViewById(R.id.allerTextViewHisto);
        TextView allerTextViewHisto2 = (TextView) customView.findViewById(R.id.allerTextViewHisto2);

        dateAller.setText("Aller : "+Utils.formatDate(item.aller_date));
        allerTextViewHisto.setText("Prise en charge : "+Utils.formatHeure(item.aller_date));
        allerTextViewHisto2.setText(item.aller_terminal_nom);

        TextView dateRetour = (TextView) customView.findViewById(R.id.retourDateViewHisto);
        TextView retourTextViewHisto = (TextView) customView.findViewById(R.id.retourTextViewHisto);
        TextView retourTextViewHisto2 = (TextView) customView.findViewById(R.id.retourTextViewHisto2);
        dateRetour.setText("Retour : "+ Utils.formatDate(item.retour_date));
        retourTextViewHisto.setText("Restitution : "+Utils.formatHeure(item.retour_date));
        retourTextViewHisto2.setText(item.retour_terminal_nom);
        DecimalFormat decim = new DecimalFormat("0.00");
        TextView prix = (TextView) customView.findViewById(R.id.histo_prix);
        // prix is text parsed as a float, e.g. "35.5" shows as "TOTAL T.T.C : 35.50€" with the
        // locale's decimal separator.
        prix.setText("TOTAL T.T.C : "+decim.format(Float.parseFloat(item.prix))+"€");

        return customView;
    }





}
