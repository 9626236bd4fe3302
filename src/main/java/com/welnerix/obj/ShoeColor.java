/*
 * Holds one colour's swatch fields and a set of in-stock sizes. AddStock and CheckStock compare
 * sizes as exact strings, so "24" and "24.0" are different sizes. Adding a size twice keeps a
 * single entry.
 */
package com.welnerix.obj;

import java.util.HashSet;

/** One colour of a product on its page: swatch (colour code or image) and the sizes in stock. */
public class ShoeColor {
    public String ProductID;
    public String ColorID;
    public String ColorTitle;
    /** "#AARRGGBB" when the swatch is a plain colour. */
    public String ColorCode;
    /** Swatch picture when the swatch is an image. */
    public String ColorUrl;
    private final HashSet<String> stock = new HashSet<String>();

    public void AddStock(String size) {
        stock.add(size);
    }

    public boolean CheckStock(String size) {
        return stock.contains(size);
    }

    /** "ColorCode" or "Image", after which swatch field is set; null when neither is. */
    public String getColorType() {
        // ColorCode takes precedence when both swatch fields are set.
        if (ColorCode != null)
            return "ColorCode";
        if (ColorUrl != null)
            return "Image";
        return null;
    }
}
