/* Stand-in for the Insider marketing SDK: a product as its events carry it. */
package com.useinsider.insider;

import java.util.Arrays;

public class InsiderProduct {
    private final String productID, name, imageURL, currency;
    private final String[] taxonomy;
    private final double price;
    private String color = "";

    InsiderProduct(String productID, String name, String[] taxonomy, String imageURL, double price, String currency) {
        this.productID = productID;
        this.name = name;
        this.taxonomy = taxonomy;
        this.imageURL = imageURL;
        this.price = price;
        this.currency = currency;
    }

    public InsiderProduct setColor(String color) {
        this.color = color;
        return this;
    }

    @Override
    public String toString() {
        return productID + "/" + color + " " + name + " " + Arrays.toString(taxonomy) + " " + price + " " + currency + " " + imageURL;
    }
}
