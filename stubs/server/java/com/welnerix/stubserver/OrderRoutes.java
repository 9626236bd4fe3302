/*
 * Stand-in for the shop's server (which can't be had here): the member's orders, their detail,
 * questions, cancelling and the 7-11 pickup store.
 */
package com.welnerix.stubserver;

import static com.welnerix.stubserver.ShopServer.js;

import org.json.JSONArray;
import org.json.JSONObject;

/** Order paths; an order's prices are summed from its items, its state is "progress" 1-5 and "isCancel". */
public class OrderRoutes {
    static final int PAGE = 5;

    static void add(ShopServer server) {
        Shop shop = server.shop;
        // the order list, or a search with qorderNo; p pages it. A page with orders gives the next page's
        // NextUrl, and the page after the last answers "List": null.
        server.on("/member/", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            JSONArray mine = shop.orders(r.member), page = new JSONArray();
            String q = r.p("qorderNo").trim().toUpperCase();
            int from = (Math.max(1, r.i("p", 1)) - 1) * PAGE, n = 0;
            for (int i = 0; i < mine.length(); i++)
                if (mine.getJSONObject(i).optString("orders_no").contains(q) && n++ >= from && page.length() < PAGE)
                    page.put(item(shop, r, mine.getJSONObject(i)));
            return page.length() == 0 ? js("s", 1, "NextUrl", JSONObject.NULL, "List", JSONObject.NULL)
                    : js("s", 1, "NextUrl", ListRoutes.next(r, "p", from / PAGE + 2), "List", page);
        });
        server.on("/member/APP_orderdetail", r -> {
            JSONObject o = shop.order(r.member, r.p("orderNo"));
            if (o == null)
                return js("s", 0, "msg", r.member == null ? "Please log in first" : "No such order");
            return js("s", 1, "msg", "", "change_store", canChangeStore(o) ? "1" : "0", "GetDCoin", o.optString("GetDCoin", "0"),
                    "Data", js("order", order(shop, r, o), "detail", detail(shop, r, o)));
        });
        server.on("/member/cslist", r -> {
            JSONObject o = shop.order(r.member, r.p("orderNo"));
            if (o == null)
                return js("s", 0, "msg", "No such order");
            JSONArray qs = shop.arr("questions"), out = new JSONArray();
            for (int i = 0; i < qs.length(); i++)
                if (qs.getJSONObject(i).optString("orders_no").equals(o.optString("orders_no")))
                    out.put(qs.getJSONObject(i));
            return js("s", 1, "csAry", out);
        });
        // orderNo, title, content: a new question about one of the member's orders
        server.on("/member/csAsk", r -> {
            JSONObject o = shop.order(r.member, r.p("orderNo"));
            if (o == null)
                return js("s", 0, "msg", r.member == null ? "Please log in first" : "No such order");
            if (r.p("title").trim().isEmpty() || r.p("content").trim().isEmpty())
                return js("s", 0, "msg", "Please fill in the title and the question");
            shop.arr("questions").put(js("id", shop.next(), "orders_no", o.optString("orders_no"), "member", r.member.optString("id"),
                    "title", r.p("title"), "create_time", Shop.today("yyyy-MM-dd HH:mm:ss"), "content", r.p("content"), "reply", new JSONArray()));
            return js("s", 1, "msg", "");
        });
        // tg, content: the member's reply to one of their questions
        server.on("/member/csReply", r -> {
            JSONObject q = shop.find("questions", "id", r.p("tg"));
            if (q == null || r.member == null || !q.optString("member").equals(r.member.optString("id")))
                return js("s", 0, "msg", "No such question");
            if (r.p("content").trim().isEmpty())
                return js("s", 0, "msg", "Please write a reply");
            Shop.add(q, "reply", js("reply_from", "2", "create_time", Shop.today("yyyy-MM-dd HH:mm:ss"), "recontent", r.p("content")));
            return js("s", 1, "msg", "");
        });
        // orderNo, name, address: the paper copy of an order's invoice, once
        server.on("/member/invoicePaper", r -> {
            JSONObject o = shop.order(r.member, r.p("orderNo")), inv = o == null ? null : o.optJSONObject("invoice");
            if (inv == null)
                return js("s", 0, "msg", "No such invoice");
            if (inv.optBoolean("invoice_hasfp"))
                return js("s", 0, "msg", "The paper invoice was already asked for");
            if (r.p("name").trim().isEmpty() || r.p("address").trim().isEmpty())
                return js("s", 0, "msg", "Please fill in the name and address");
            inv.put("invoice_hasfp", true).put("paper", js("name", r.p("name"), "address", r.p("address")));
            return js("s", 1, "msg", "Paper invoice on its way");
        });
        server.on("/member/cancel", r -> {
            JSONObject o = shop.order(r.member, r.p("cancelno"));
            if (o == null)
                return js("s", 0, "msg", "No such order");
            return shop.cancel(r.member, o) ? js("s", 1, "msg", "") : js("s", 0, "msg", "This order can no longer be cancelled");
        });
        // ono, storeid, storename, address: a new 7-11 pickup store for an order not yet shipped
        server.on("/api/chgEinStore", r -> {
            JSONObject o = shop.order(r.member, r.p("ono"));
            if (o == null || !canChangeStore(o) || r.p("storeid").isEmpty())
                return js("s", 0, "msg", "The store can't be changed");
            store(o, r);
            return js("s", 1, "msg", "Pickup store changed");
        });
        // the store picker page: each store links dafapp://711?data=<store JSON>
        server.on("/cart/AppCall711Map", r -> {
            StringBuilder sb = new StringBuilder("<html><body><h3>7-11</h3>");
            for (int i = 0; i < shop.arr("stores").length(); i++) {
                JSONObject s = shop.arr("stores").getJSONObject(i);
                sb.append("<p><a href=\"dafapp://711?data=").append(ListRoutes.enc(s.toString())).append("\">")
                        .append(s.optString("storename")).append("</a><br>").append(s.optString("address")).append("</p>");
            }
            return sb.append("</body></html>").toString();
        });
    }

    /** Keeps the picked store (storeid, storename, address) as the order's store and address. */
    static void store(JSONObject o, ShopServer.Req r) throws Exception {
        o.put("store", js("storeid", r.p("storeid"), "storename", r.p("storename"), "address", r.p("address")))
                .put("receiver_address", r.p("storename") + ", " + r.p("address"));
    }

    static boolean canChangeStore(JSONObject o) {
        return "2".equals(o.optString("shipping_type")) && o.optInt("progress") < 3 && !"1".equals(o.optString("isCancel"));
    }

    static String status(Shop shop, JSONObject o) {
        return "1".equals(o.optString("isCancel")) ? shop.data.optString("cancelled")
                : shop.arr("statuses").optString(o.optInt("progress"));
    }

    static int original(JSONObject o) {
        int s = 0;
        for (int i = 0; i < o.optJSONArray("items").length(); i++)
            s += o.optJSONArray("items").optJSONObject(i).optInt("price");
        return s;
    }

    static int amount(JSONObject o) {
        return original(o) + o.optInt("shipping_fee") + o.optInt("other_fee");
    }

    static int finalAmount(JSONObject o) {
        return amount(o) - o.optInt("discount_value") - o.optInt("member_cash") - o.optInt("UseDCoin");
    }

    /** The order's latest return, or null. */
    static JSONObject returnOf(Shop shop, JSONObject o) {
        JSONObject last = null;
        for (int i = 0; i < shop.arr("returns").length(); i++)
            if (shop.arr("returns").optJSONObject(i).optString("orders_no").equals(o.optString("orders_no")))
                last = shop.arr("returns").optJSONObject(i);
        return last;
    }

    /** One row of the order list (the keys are OrderItem's fields). */
    static JSONObject item(Shop shop, ShopServer.Req r, JSONObject o) throws Exception {
        JSONArray images = new JSONArray(), items = o.optJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            images.put(shop.img(r.base, "cover", items.optJSONObject(i).optString("pid") + "_" + items.optJSONObject(i).optString("colorId")));
        boolean cancelled = "1".equals(o.optString("isCancel")), store = "1".equals(o.optString("is_store"));
        JSONObject ret = returnOf(shop, o), inv = o.optJSONObject("invoice");
        boolean left = false;
        for (int i = 0; i < items.length(); i++)
            left |= ReturnRoutes.returned(shop, items.optJSONObject(i).optString("id")) == null;
        return js("orders_no", o.optString("orders_no"), "is_store", o.optString("is_store"), "order_status_str", status(shop, o),
                "ItemCnt", String.valueOf(items.length()),
                "original_price_obj", js("Label", shop.data.getJSONObject("currency").optString("Label"), "Value", finalAmount(o)),
                "Image", images, "return_str", ret == null ? "" : ret.optString("status_title"),
                "flgforreturn", !cancelled && !store && o.optInt("progress") >= 4 && left ? "1" : "0",
                "flgforcancel", !cancelled && !store && o.optInt("progress") <= 2 ? "1" : "0",
                "flgforInvoice", inv != null ? "1" : "0", "Invoice_status", inv != null ? "1" : "0",
                "Invoice", inv != null ? inv : new JSONObject());
    }

    static JSONObject order(Shop shop, ShopServer.Req r, JSONObject o) throws Exception {
        JSONObject m = r.member, out = new JSONObject(o.toString());
        out.remove("items");
        out.remove("member");
        out.remove("invoice");
        return out.put("order_status", status(shop, o)).put("buyer_name", m.optString("user_name")).put("buyer_mobile", m.optString("phone"))
                .put("discount_value", String.valueOf(o.optInt("discount_value"))).put("original_price", String.valueOf(original(o)))
                .put("SmallTotal", String.valueOf(original(o))).put("amount", String.valueOf(amount(o)))
                .put("final_amount", String.valueOf(finalAmount(o))).put("shipping_fee", String.valueOf(o.optInt("shipping_fee")))
                .put("other_fee", String.valueOf(o.optInt("other_fee"))).put("member_cash", String.valueOf(o.optInt("member_cash")))
                .put("UseDCoin", String.valueOf(o.optInt("UseDCoin"))).put("earn_shopping_point", String.valueOf(o.optInt("earn_shopping_point")))
                .put("GetDCoin", String.valueOf(o.optInt("GetDCoin"))).put("tap_pay_foreign_info", !"104".equals(o.optString("pay_type")) ? JSONObject.NULL
                        : js("currency", "MYR", "value", String.format("%.2f", finalAmount(o) / shop.data.getJSONObject("rates").optDouble("myr"))))
                .put("weight", String.format("%.1fkg", o.optJSONArray("items").length() * 0.8))
                .put("other_info_note", js("member_cash", String.valueOf(o.optInt("member_cash"))));
    }

    static JSONArray detail(Shop shop, ShopServer.Req r, JSONObject o) throws Exception {
        JSONArray out = new JSONArray(), items = o.getJSONArray("items");
        boolean cancelled = "1".equals(o.optString("isCancel"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i), p = shop.product(it.optString("pid")), c = Shop.color(p, it.optString("colorId"));
            JSONObject bag = shop.find("luckyBags", "id", it.optString("luckyBagId"));
            out.put(js("id", it.optString("id"), "shipping_type", "2".equals(o.optString("shipping_type")) ? "1" : "0",
                    "img", shop.img(r.base, "cover", p.optString("id") + "_" + c.optString("id")), "name", p.optString("title"),
                    "final_price", String.valueOf(it.optInt("price")), "preorder_dt", p.optString("preorder_dt"), "mitem_name", "",
                    "eventName", bag == null ? "" : bag.optString("eventName"), "spec", c.optString("name") + " / " + it.optString("size"),
                    "tryout_d", o.optString("tryout_d"), "status", status(shop, o), "shipping_txt", o.optString("shipping_txt"),
                    "shipping_progress", String.valueOf(o.optInt("progress")), "status_val", cancelled ? "404" : o.optInt("progress") * 100 + "",
                    "product_id", p.optString("id"), "spec_color_id", c.optString("id"),
                    "category", new JSONArray().put(shop.name("categories", p.optString("cat")))));
        }
        return out;
    }
}
