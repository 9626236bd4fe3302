/*
 * Stand-in for the shop's server (which can't be had here): returns of an order, the items that
 * can still be returned and the return request.
 */
package com.welnerix.stubserver;

import static com.welnerix.stubserver.ShopServer.js;

import org.json.JSONArray;
import org.json.JSONObject;

/** Return paths; a return names its order, its items (order item ids) with reasons, and a status. */
public class ReturnRoutes {
    static void add(ShopServer server) {
        Shop shop = server.shop;
        // no: the returns of an order
        server.on("/return/info", r -> {
            JSONObject o = shop.order(r.member, r.p("no"));
            if (o == null)
                return js("s", 0, "msg", "No such order");
            JSONArray all = shop.arr("returns"), out = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject ret = all.getJSONObject(i);
                if (!ret.optString("orders_no").equals(o.optString("orders_no")))
                    continue;
                JSONArray detail = new JSONArray();
                for (int k = 0; k < ret.getJSONArray("items").length(); k++) {
                    JSONObject it = Shop.find(o.getJSONArray("items"), "id", ret.getJSONArray("items").optString(k));
                    detail.put(js("img_url", shop.img(r.base, "cover", it.optString("pid") + "_" + it.optString("colorId")),
                            "status_title", ret.optString("status_title")));
                }
                out.put(js("return", js("return_no", ret.optString("return_no"), "info", js("return_amount",
                        String.valueOf(ret.optInt("return_amount")), "return_shopping_point", String.valueOf(ret.optInt("return_shopping_point")))),
                        "detail", detail));
            }
            return js("s", 1, "Data", out);
        });
        // rno: one of the member's returns with its items
        server.on("/return/detail", r -> {
            JSONObject ret = shop.find("returns", "return_no", r.p("rno"));
            if (ret == null || r.member == null || !ret.optString("member").equals(r.member.optString("id")))
                return js("s", 0, "msg", "No such return");
            JSONObject o = shop.find("orders", "orders_no", ret.optString("orders_no"));
            JSONArray detail = new JSONArray();
            for (int k = 0; k < ret.getJSONArray("items").length(); k++) {
                JSONObject it = Shop.find(o.getJSONArray("items"), "id", ret.getJSONArray("items").optString(k)), p = shop.product(it.optString("pid"));
                detail.put(js("name", p.optString("title"), "product_size", it.optString("size"),
                        "product_color", Shop.color(p, it.optString("colorId")).optString("name")));
            }
            return js("s", 1, "msg", "", "return_no", ret.optString("return_no"), "status_title", ret.optString("status_title"),
                    "return_amount", String.valueOf(ret.optInt("return_amount")), "detail", detail);
        });
        // no: the items of an order that can still be returned
        server.on("/return/step1", r -> {
            JSONObject o = shop.order(r.member, r.p("no"));
            if (o == null)
                return js("s", 0, "msg", "No such order");
            JSONArray items = o.getJSONArray("items"), out = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i), p = shop.product(it.optString("pid")), c = Shop.color(p, it.optString("colorId"));
                if (returned(shop, it.optString("id")) == null)
                    out.put(js("id", it.optString("id"), "img_url", shop.img(r.base, "cover", p.optString("id") + "_" + c.optString("id")),
                            "product_size", it.optString("size"), "product_color", c.optString("name"), "title", p.optString("title"),
                            "price", String.valueOf(it.optInt("price"))));
            }
            return js("s", 1, "arrData", out, "rowOrders", js("orders_no", o.optString("orders_no"),
                    "receiver_name", o.optString("receiver_name"), "shipping_type", o.optString("shipping_type")));
        });
        // orderNo, uname, way, period, d[n] (item ids), reason_<id>, note_<id>, and for a pickup ext, tel, mobile, city,
        // zip, area, zipcode, gender, address
        server.on("/return/step3do", r -> {
            JSONObject o = shop.order(r.member, r.p("orderNo"));
            if (o == null)
                return js("s", -1, "msg", "No such order");
            JSONArray ids = new JSONArray();
            JSONObject reasons = new JSONObject();
            int amount = 0;
            for (String k : r.p.keySet())
                if (k.startsWith("d[")) {
                    String id = r.p(k);
                    JSONObject it = Shop.find(o.getJSONArray("items"), "id", id);
                    if (it == null || returned(shop, id) != null || r.p("reason_" + id).isEmpty())
                        return js("s", -1, "msg", it == null || returned(shop, id) != null ? "This item can't be returned" : "Please choose a reason");
                    ids.put(id);
                    reasons.put(id, r.p("reason_" + id));
                    amount += it.optInt("price");
                }
            if (ids.length() == 0)
                return js("s", -1, "msg", "Please choose an item");
            if (r.i("way", 0) == 2 && r.p.containsKey("address") && r.p("address").isEmpty())
                return js("s", -1, "msg", "Please fill in the pickup address");
            String no = "R" + Shop.today("yyMMdd") + shop.next();
            JSONObject pickup = new JSONObject();
            for (String k : new String[]{"ext", "tel", "mobile", "city", "zip", "area", "zipcode", "gender", "address", "period"})
                if (r.p.containsKey(k))
                    pickup.put(k, r.p(k));
            shop.arr("returns").put(js("return_no", no, "orders_no", o.optString("orders_no"), "member", r.member.optString("id"),
                    "items", ids, "reasons", reasons, "way", r.i("way", 0), "uname", r.p("uname"), "pickup", pickup,
                    "status_title", "Processing", "return_amount", amount, "return_shopping_point", 0));
            return js("s", 1, "rno", no, "msg", "");
        });
    }

    /** The return that holds an order item, or null. */
    static JSONObject returned(Shop shop, String itemId) {
        JSONArray all = shop.arr("returns");
        for (int i = 0; i < all.length(); i++)
            if (ListRoutes.anyIn(all.optJSONObject(i).optJSONArray("items"), java.util.Set.of(itemId)))
                return all.optJSONObject(i);
        return null;
    }
}
