/*
 * Plain holder for one booking's fields, which ReservationAdapter reads to draw history rows.
 */
package com.myapp.ector.ector;

public class Reservation {
    public int id_resa;
    public String etape,action,aller_date,aller_terminal,aller_zone,retour_date,retour_terminal,retour_zone,aller_terminal_nom,
            retour_terminal_nom,prix;
}
