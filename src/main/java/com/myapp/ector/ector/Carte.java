/*
 * A plain holder of three public text fields, nb, token and url_picto, with no behavior.
 */
package com.myapp.ector.ector;

public class Carte {
    public String nb, token, url_picto;
}
