/*
 * Accepts one detail JSON object but reads nothing from it.
 */
package com.welnerix.obj;

import org.json.JSONObject;

/** One line of an order's "detail" from /member/APP_orderdetail; OrderDetail only collects them. */
public class OrderDetailItem {
    public OrderDetailItem(JSONObject item) {
    }
}
