/*
 * Turns the app's marketing events into calls on Insider.Instance.tagEvent, each with a fixed
 * event name and a detail value. Every public method goes through tag, so the event names live in
 * one place. Member attributes go out as events named "attribute " plus the key, and events with
 * nothing to add pass null as the detail.
 */
package com.welnerix.daf2019;

import android.app.Activity;

import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderProduct;

/** The app's marketing events and member attributes, handed to Insider. */
public class DafInsiderEvent {
    /**
     * The one place that reaches Insider; name is the event name, and detail may be null.
     */
    private static void tag(String name, Object detail) {
        Insider.Instance.tagEvent(name, detail);
    }

    public static void InsiderAttr_CustomWithString(String key, String value) {
        // A key such as "gender" becomes the event name "attribute gender", with the value as its
        // detail.
        tag("attribute " + key, value);
    }

    public static void InsiderAttr_CustomWithDouble(String key, double value) {
        tag("attribute " + key, value);
    }

    public static void InsiderAttr_logout() {
        tag("logout", null);
    }

    public static void Insider_itemAddedToWishlist() {
        tag("item_added_to_wishlist", null);
    }

    public static void Insider_itemAddedToCart(InsiderProduct product, String colorId, String size) {
        // The detail is one string: the result of product.setColor(colorId), then " size ", then
        // the size.
        tag("item_added_to_cart", product.setColor(colorId) + " size " + size);
    }

    public static void Insider_productDetailPageView(InsiderProduct product, String colorId) {
        tag("product_detail_page_view", product.setColor(colorId));
    }

    public static void Insider_removeInapp(Activity activity) {
        // Sends the screen's class name, relative to the app package, as the detail.
        tag("remove_inapp", activity.getLocalClassName());
    }

    public static void Insider_itemRemovedFromCart(String productId) {
        tag("item_removed_from_cart", productId);
    }

    public static void Insider_cartCleared() {
        tag("cart_cleared", null);
    }

    public static void Insider_cartPageView(InsiderProduct[] products) {
        // Arrays.toString gives "[a, b]" for the products and "null" for a null array.
        tag("cart_page_view", java.util.Arrays.toString(products));
    }

    public static void Insider_confirmationPageView(String orderNo, InsiderProduct product) {
        tag("confirmation_page_view", orderNo + " " + product);
    }

    public static void Insider_checkoutPageView() {
        tag("checkout_page_view", null);
    }

    public static void Insider_loginStarted() {
        tag("login_started", null);
    }

    public static void Insider_registerStarted() {
        tag("register_started", null);
    }

    public static void Insider_loginCompleted() {
        tag("login_completed", null);
    }

    public static void Insider_registerCompleted() {
        tag("register_completed", null);
    }
}
