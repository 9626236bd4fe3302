/*
 * Stand-in for the shop's server (which can't be had here): the session's cart, its prices with
 * shipping, payment, discounts and D-coins, discount codes, currency rates and placing the order.
 */
package com.welnerix.stubserver;

import static com.welnerix.stubserver.ShopServer.js;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Cart paths; a cart belongs to the session's member, or to its guest until it logs in (placing the
 * order needs a member), and a line's productDetailId is its line number.
 */
public class CartRoutes {
    /**
     * Registers the cart handlers on the server. Each lambda takes the request and returns its
     * JSON reply: "s" 1 on success, or 0 (or -1) with a desc, msg or message text. Handlers read
     * the session's owner through r.buyer, except AppStep2Submit, which needs r.member.
     */
    static void add(ShopServer server) {
        Shop shop = server.shop;
        server.on("/api/addCart", r -> {
            // With no buyer in the session, nothing is added and the reply is s 0.
            if (r.buyer == null)
                return js("s", 0, "desc", "Please log in first");
            // addCart gives null on success or a message on failure, which becomes desc. A direct
            // add passes "0" as the lucky bag id, while editCart passes the line's own.
            String err = shop.addCart(r.buyer, r.p("ProductID"), r.p("ColorID"), r.p("Size"), "0");
            return err == null ? js("s", 1) : js("s", 0, "desc", err);
        });
        // The count is the number of lines in the buyer's cart, and 0 when the session has no
        // buyer.
        server.on("/cart/AppGetCountData", r -> js("s", 1, "cartProductCount", r.buyer == null ? 0 : shop.cart(r.buyer).length()));
        // district, dt, sp, spa, py, couponId, couponTicketId, UseDCoin, si
        server.on("/cart/AppStep1CartDetail", r -> {
            // A missing buyer or an empty cart answers s 0 with a JSON null message before any
            // totals are worked out.
            if (r.buyer == null || shop.cart(r.buyer).length() == 0)
                return js("s", 0, "message", JSONObject.NULL);
            // totals gets the whole parameter map, so district, dt, sp, py, couponId, UseDCoin and
            // the rest all shape the figures read from t below.
            JSONObject t = shop.totals(r.buyer, r.p), cur = shop.data.getJSONObject("currency");
            JSONArray values = new JSONArray(), lines = shop.cart(r.buyer);
            // Becomes true once any line belongs to a lucky bag that the seed knows, and is sent
            // as is_this_lucky_bag.
            boolean bag = false;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject l = lines.getJSONObject(i), p = shop.product(l.optString("pid")), c = Shop.color(p, l.optString("colorId"));
                JSONObject lb = shop.find("luckyBags", "id", l.optString("luckyBagId"));
                bag |= lb != null;
                // Every size the product has is offered here, whatever its stock.
                JSONArray others = new JSONArray();
                for (int s = 0; s < p.getJSONArray("sizes").length(); s++)
                    others.put(js("title", p.getJSONArray("sizes").optString(s)));
                // The product and colour ids joined, e.g. product 12 in colour 3 gives "12_3". It
                // is sent as dpaid and also keys the cover image.
                String id = p.optString("id") + "_" + c.optString("id");
                // productDetailId is the line number, which delCart and editCart take back as d.
                // preorder_status is "2" when the product has a preorder date and "0" otherwise.
                values.put(js("productDetailId", l.optString("line"), "productId", p.optString("id"), "dpaid", id,
                        "title", p.optString("title"), "subTitle", p.optString("subTitle"),
                        "eventName", lb == null ? "" : lb.optString("eventName"), "isLuckyBag", lb == null ? "0" : "1", "match", "1",
                        "luckyBagId", l.optString("luckyBagId"), "siba_marketing_full", p.optString("marketing"),
                        "MoneyType", cur, "deal_price", p.optString("show_price"), "check_price", p.optString("show_price"),
                        "preorder_status", p.optString("preorder_dt").isEmpty() ? "0" : "2", "latest_time", p.optString("preorder_dt"),
                        "spec", js("color", c.optString("name"), "size", l.optString("size")), "specd", js("color", c.optString("id")),
                        "others", others, "img", shop.img(r.base, "cover", id),
                        "category", new JSONArray().put(shop.name("categories", p.optString("cat")))));
            }
            // Every money figure below carries the currency's Label, with its value as a string.
            String label = cur.optString("Label");
            // Weight is estimated at 0.8 kg an item, so 3 items give "2.4kg". AfterTradeCash is
            // the buyer's cash less the site part of the total; for example, cash 500 with site
            // 120 gives "380".
            JSONObject cash = js("TotalCash", money(label, t.optInt("total")), "SiteCash", money(label, t.optInt("site")),
                    "ProductCash", money(label, t.optInt("product")), "ShippingFee", money(label, t.optInt("ship")),
                    "Discount", money(label, t.optInt("discount")), "DiscountText", t.optString("discountText"),
                    "ItemTotalNum", String.valueOf(t.optInt("count")), "Weight", String.format("%.1fkg", t.optInt("count") * 0.8),
                    "UseDCoin", String.valueOf(t.optInt("usableCoins")), "UseDCoinSaveMoney", t.optInt("coins"),
                    "AfterTradeCash", String.valueOf(shop.cash(r.buyer) - t.optInt("site")),
                    "AfterTradeGetPoint", String.valueOf(t.optInt("earnPoints")), "DCoin_GetAfterTrade", String.valueOf(t.optInt("earnCoins")),
                    "HaveCardCnt", "0", "isCan711Shipping", 1, "DS_D", "A", "DS_DisplayFee", String.valueOf(t.optInt("ship")),
                    "Fee", String.valueOf(t.optInt("fee")));
            // Only the tickets that usableTicket accepts for this buyer are offered, each sent as
            // stored on the buyer.
            JSONArray tickets = new JSONArray(), mine = r.buyer.getJSONArray("tickets");
            for (int i = 0; i < mine.length(); i++)
                if (shop.usableTicket(r.buyer, mine.getJSONObject(i).optString("coupon_ticket_id")) != null)
                    tickets.put(mine.getJSONObject(i));
            // shipping_way is keyed by the picker's result codes, which CartStep1 turns into sp as 1 -> 2,
            // 2 -> 1 and 3 -> 3; the seed's shippingWays is keyed by sp.
            JSONObject ways = shop.data.getJSONObject("shippingWays");
            String area = shop.data.optString("area");
            // total_amount2_myr divides the total by the myr rate and rounds to two places: 1000
            // at rate 7.5 gives 133.33. marketing.have is 1 once the product sum reaches the
            // freeShipping threshold.
            return js("s", 1, "message", JSONObject.NULL,
                    "info", js("Cash2019", cash, "detail", js("values", values), "is_this_lucky_bag", bag ? 1 : 0,
                            "total_amount2_myr", Math.round(t.optInt("total") / shop.data.getJSONObject("rates").optDouble("myr") * 100) / 100.0),
                    "pay_way", shop.data.getJSONObject("payWays"),
                    "shipping_way", js("1", ways.optString("2"), "2", ways.optString("1"), "3", ways.optString("3")),
                    "show_fee", js("is_show", 1, "area", area, "free_fee", shop.data.optString("freeShipping")),
                    "show_shipping_days", js("is_show", 1, "area", area, "shipping_days", shop.data.optString("shippingDays")),
                    "marketing", js("have", t.optInt("product") >= shop.data.optInt("freeShipping") ? 1 : 0),
                    "Tappay", shop.arr("homeAreas"), "abroadConvi", new JSONArray(), "coupon_ticket", tickets);
        });
        // couponId, sitotal: checks a discount code (the cart then loads with dt=4 and couponId)
        server.on("/cart/couponUse", r -> {
            JSONObject c = shop.find("coupons", "code", r.p("couponId"));
            if (r.buyer == null)
                return js("s", 0, "msg", "Please log in first");
            // A code must exist and sitotal must reach its min. A missing sitotal counts as 0, and
            // with min 1000 and sitotal 800 the reply is "Spend 1000 to use this code".
            if (c == null || r.i("sitotal", 0) < c.optInt("min"))
                return js("s", 0, "msg", c == null ? "Invalid code" : "Spend " + c.optInt("min") + " to use this code");
            // Nothing is stored on success; the reply carries only the coupon's title.
            return js("s", 1, "msg", c.optString("title"));
        });
        // money_rate: the amount in each foreign currency
        server.on("/cart/step1CartDetail", r -> {
            // Shop.parse is given 0 as the fallback, so a missing money_rate gives an amount of 0.
            double amount = Shop.parse(r.p("money_rate"), 0);
            JSONObject rates = shop.data.getJSONObject("rates"), out = new JSONObject();
            for (Iterator<String> k = rates.keys(); k.hasNext(); ) {
                String key = k.next();
                // The amount is divided by each rate and rounded to two places: 1000 at rate 30
                // gives 33.33. The myr value goes out as a number, every other currency as a
                // two-decimal string.
                double v = Math.round(amount / rates.getDouble(key) * 100) / 100.0;
                out.put(key, "myr".equals(key) ? (Object) v : String.format("%.2f", v));
            }
            return out;
        });
        server.on("/api/delCart", r -> {
            if (r.buyer == null)
                return js("s", 0, "msg", "Please log in first");
            JSONArray lines = shop.cart(r.buyer);
            // Walks backwards so that a removal doesn't shift lines not yet checked. Every line
            // numbered d goes, and an unknown d still answers s 1.
            for (int i = lines.length() - 1; i >= 0; i--)
                if (lines.getJSONObject(i).optString("line").equals(r.p("d")))
                    lines.remove(i);
            return js("s", 1);
        });
        // d (line), ProductID, ColorID, Size: changes a line's size
        server.on("/api/editCart", r -> {
            // No buyer, or no line numbered d, gives "No such item".
            JSONObject line = r.buyer == null ? null : Shop.find(shop.cart(r.buyer), "line", r.p("d"));
            if (line == null)
                return js("s", 0, "msg", "No such item");
            JSONArray lines = shop.cart(r.buyer);
            // Compared by identity, so only the object found above leaves the cart.
            for (int i = lines.length() - 1; i >= 0; i--)
                if (lines.getJSONObject(i) == line)
                    lines.remove(i);
            // The line is added again with the new product, colour and size, keeping its old lucky
            // bag id.
            String err = shop.addCart(r.buyer, r.p("ProductID"), r.p("ColorID"), r.p("Size"), line.optString("luckyBagId"));
            // If the new choice can't be added, the old line object is put back, at the end of the
            // cart rather than in its old place.
            if (err != null)
                lines.put(line);
            return err == null ? js("s", 1) : js("s", 0, "msg", err);
        });
        // the cart's choices as AppStep1CartDetail takes them, pdids (the cart lines shown), receiver_name,
        // receiver_zone, receiver_mobile, receiver_address, customer_note, and for 7-11 pickup (sp 2) the picked
        // store's storeid, storename and address: places the order unpaid with its pay type. The order's
        // pay_type codes (1 ATM, 2 credit card, as CartStep3 and OrderDetail read them) swap the cart's 1
        // (credit card) and 2 (ATM); an ATM order gets its account and deadline here.
        server.on("/cart/AppStep2Submit", r -> {
            // Only a logged-in member can place an order; a guest buyer is refused here.
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            // py is -1 when it is missing.
            int py = r.i("py", -1);
            // sp and py must both be keys of the seed's shippingWays and payWays.
            if (!shop.data.getJSONObject("shippingWays").has(r.p("sp")) || !shop.data.getJSONObject("payWays").has(r.p("py")))
                return js("s", 0, "msg", "Please choose shipping and payment");
            if ("2".equals(r.p("sp")) && r.p("storeid").isEmpty())
                return js("s", 0, "msg", "Please pick a 7-11 store");
            Set<String> lines = new TreeSet<>();
            for (int i = 0; i < shop.cart(r.member).length(); i++)
                lines.add(shop.cart(r.member).getJSONObject(i).optString("line"));
            if (!lines.equals(new TreeSet<>(Arrays.asList(r.p("pdids").split(",")))))
                return js("s", 0, "msg", "Your cart has changed, please check it again");
            // placeOrder gives null when an item is sold out; otherwise the order gets its pay
            // fields below.
            JSONObject o = shop.placeOrder(r.member, r.p);
            if (o == null)
                return js("s", 0, "msg", "An item in your cart is sold out");
            o.put("pay_type", py == 1 ? "2" : py == 2 ? "1" : String.valueOf(py));
            if ("2".equals(r.p("sp")))
                OrderRoutes.store(o, r);
            // The ATM account is "99812" followed by next() zero-padded to nine digits, so "42"
            // gives "99812000000042". The deadline is Shop.date(3) with slashes turned to dashes,
            // at 23:59:59.
            if (py == 2)
                o.put("pay_atm", "99812" + String.format("%09d", Long.parseLong(shop.next())))
                        .put("pay_expire_dt", Shop.date(3).replace('/', '-') + " 23:59:59");
            return js("s", 1, "OrderNo", o.optString("orders_no"));
        });
        // The seed's orderModal is sent as it stands.
        server.on("/api/cart3OrderModal", r -> js("s", 1, "Data", shop.data.getJSONObject("orderModal")));
    }

    /**
     * One money figure: money("L", 250) gives {"Label":"L","Value":"250"}.
     */
    static JSONObject money(String label, int value) {
        return js("Label", label, "Value", String.valueOf(value));
    }
}
