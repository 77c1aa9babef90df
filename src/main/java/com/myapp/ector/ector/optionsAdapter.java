/*
 * Array adapter for a list of selectable options, each row showing a checkbox, a name, a price and
 * a detail link. All instances share static arrays indexed by row position (prices, selection
 * flags, detail texts, ids), which must be set through the static setters before the list is
 * drawn, since getView reads them by position. Checkbox clicks flip the shared selection flags and
 * adjust the running total on NouvelleReservationActivityPrix. urlEncodedOptions later reads those
 * same flags to build the selected ids as URL-encoded JSON.
 */
package com.myapp.ector.ector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DecimalFormat;

public class optionsAdapter extends ArrayAdapter<String> {
    //Declaration
    private static String[] prix;
    /**
     * Selection flag per row, at the same index as the adapter data; toggleCheck changes it in
     * place.
     */
    private static Boolean[] checked;
    private static String[] prixDetail;
    /**
     * Option ids by position; id "3" marks the option that cannot be unchecked.
     */
    private static String[] idOptions;

    //Constructeur de l'adapteur et setters

    public optionsAdapter(Context context, String[] data) {
        super(context, R.layout.option_item, data);
    }

    public static void setChecked(Boolean[] checked) {
        // Stores the caller's array reference, so later toggles are visible through that same
        // array.
        optionsAdapter.checked = checked;
    }

    public static void setPrixDetail(String[] prixDetail) {
        optionsAdapter.prixDetail = prixDetail;
    }

    public static void setPrix(String[] prix) {
        optionsAdapter.prix = prix;
    }

    public static void setIdOptions(String[] idOptions) {
        optionsAdapter.idOptions = idOptions;
    }

    //Getters

    public static String[] getIdOptions() {
        return idOptions;
    }
    public static Boolean[] getChecked(){
        return checked;
    }

    //Cette méthode permet d'obtenir les options cochées encodées sous format JSON (URL-encodé)
    public static String urlEncodedOptions() {
        // Starts with "[", so the result is "[]" when nothing is checked; with ids "5" and "7"
        // checked it becomes [%225%22,%227%22], where %22 is the URL-encoded double quote.
        String temp = "[";
        Boolean[] chkd = getChecked();
        String[] idOpts = getIdOptions();
        for (int i = 0; i < chkd.length; i++) {
            // Only the first 20 positions are ever considered.
            if(i==20){
                break;
            }
            if (chkd[i]) {
                temp += "%22" + idOpts[i] + "%22,";
            }
        }
        // Drops the comma left after the last selected id.
        if(temp.length()>0 && temp.charAt(temp.length()-1)==','){
            temp = temp.substring(0,temp.length()-1);
        }
        temp+="]";
        return temp;
    }
    //Cette méthode permet d'ajouter ou enlever le prix de l'option sélectionnée du prix total
    private void toggleCheck(int position){
        // Totals show two decimals, e.g. 45.5 becomes "45.50€".
        DecimalFormat decim = new DecimalFormat("0.00");
        if (checked[position]) {
            checked[position] = false;
            // The price string is parsed on each toggle; a non-numeric value throws
            // NumberFormatException.
            NouvelleReservationActivityPrix.prix -= Double.parseDouble(prix[position]);
            NouvelleReservationActivityPrix.textPrix.setText(decim.format(NouvelleReservationActivityPrix.prix) + "€");
        } else {
            checked[position] = true;
            NouvelleReservationActivityPrix.prix += Double.parseDouble(prix[position]);
            NouvelleReservationActivityPrix.textPrix.setText(decim.format(NouvelleReservationActivityPrix.prix) + "€");
        }
    }

    //Cette méthode permet de populer chaque "View" avec les données correspondante depuis l'array
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so the checkbox state
        // comes only from the checked array below.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.option_item, parent, false);

        String singleOptionItem = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.optionItemNom);
        TextView price = (TextView) convertView.findViewById(R.id.optionItemPrix);
        final CheckBox c = (CheckBox) convertView.findViewById(R.id.checkOption);
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mandatory option is forced back to checked and explained in a dialog;
                // toggleCheck is skipped, so neither the flag nor the total changes.
                if(idOptions[position].equals("3")){
                    c.setChecked(true);
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle("Acheminement obligatoire");
                    alertDialog.setMessage("L'option acheminement est obligatoire pour le convoiement de votre véhicule");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
                else{
                    toggleCheck(position);
                }

            }
        });
        TextView plus = (TextView) convertView.findViewById(R.id.plusOption);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle("Détail option");
                // Shows the detail text stored for this row.
                alertDialog.setMessage(prixDetail[position]);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });

        // Only ever sets true; an unchecked row keeps the layout's default checkbox state.
        if (checked[position]) {
            c.setChecked(true);
        }

        // Populate the data into the template view using the data object
        name.setText(singleOptionItem);
        // The stored price gets ".00€" appended, so "12" shows as "12.00€".
        price.setText(prix[position] + ".00€");

        // Return the completed view to render on screen
        return convertView;
    }
}
