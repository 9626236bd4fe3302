/*
 * Copies one order's JSON into public fields at construction. Strings are read through
 * RareFunction.getJsonString. Nested objects and arrays are read with opt calls that fall back to
 * fresh empty values, so original_price_obj, Image and Invoice are never null after construction.
 */
package com.welnerix.obj;

import com.welnerix.Lib.RareFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/** One order of the member's order list (an element of the "List" that /member/ answers). */
public class OrderItem {
    public String orders_no;
    public String is_store;
    public String order_status_str;
    public String ItemCnt;
    public JSONObject original_price_obj;
    public JSONArray Image;
    public String return_str;
    public String flgforreturn;
    public String flgforcancel;
    public String flgforInvoice;
    public String Invoice_status;
    public JSONObject Invoice;

    public OrderItem(JSONObject obj) {
        orders_no = RareFunction.getJsonString(obj, "orders_no");
        is_store = RareFunction.getJsonString(obj, "is_store");
        order_status_str = RareFunction.getJsonString(obj, "order_status_str");
        ItemCnt = RareFunction.getJsonString(obj, "ItemCnt");
        // A missing or non-object value becomes an empty JSONObject, so readers can call opt
        // methods on it without a null check.
        original_price_obj = obj.optJSONObject("original_price_obj") != null ? obj.optJSONObject("original_price_obj") : new JSONObject();
        // An empty array stands for an order with no pictures, not for a failed read.
        Image = obj.optJSONArray("Image") != null ? obj.optJSONArray("Image") : new JSONArray();
        return_str = RareFunction.getJsonString(obj, "return_str");
        flgforreturn = RareFunction.getJsonString(obj, "flgforreturn");
        flgforcancel = RareFunction.getJsonString(obj, "flgforcancel");
        flgforInvoice = RareFunction.getJsonString(obj, "flgforInvoice");
        Invoice_status = RareFunction.getJsonString(obj, "Invoice_status");
        // As with original_price_obj, an absent invoice yields an empty object rather than null.
        Invoice = obj.optJSONObject("Invoice") != null ? obj.optJSONObject("Invoice") : new JSONObject();
    }
}
