/*
 * Stand-in for the Insider marketing SDK (a service that can't be had here): makes products and
 * writes each event and attribute it gets to the log.
 */
package com.useinsider.insider;

import android.util.Log;

public class Insider {
    public static final Insider Instance = new Insider();

    public InsiderProduct createNewProduct(String productID, String name, String[] taxonomy, String imageURL, double price, String currency) {
        return new InsiderProduct(productID, name, taxonomy, imageURL, price, currency);
    }

    public void tagEvent(String name, Object detail) {
        Log.i("Insider", name + " " + detail);
    }
}
