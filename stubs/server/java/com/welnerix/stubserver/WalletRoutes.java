/*
 * Stand-in for the shop's server (which can't be had here): the member's cash, points, coupon
 * tickets and D-coins, each computed from its ledger; cash refunds, coupon exchange and the coin store.
 */
package com.welnerix.stubserver;

import static com.welnerix.stubserver.ShopServer.js;

import org.json.JSONArray;
import org.json.JSONObject;

/** Wallet paths; a ledger entry's signed "amount" is what it adds to the balance. */
public class WalletRoutes {
    static final int PAGE = 10;

    static void add(ShopServer server) {
        Shop shop = server.shop;
        // tr, p: cash history, newest first, with the balance after each entry
        server.on("/member/cash", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            JSONArray led = r.member.getJSONArray("cash"), rows = new JSONArray();
            int remain = 0;
            for (int i = 0; i < led.length(); i++) {
                JSONObject e = led.getJSONObject(i);
                int a = e.optInt("amount");
                remain += a;
                rows.put(js("date", e.optString("date"), "event", e.optString("event"), "orders_no", e.optString("orders_no"),
                        "income", String.valueOf(Math.max(a, 0)), "expense", String.valueOf(Math.max(-a, 0)),
                        "comment", e.optString("comment"), "remain", String.valueOf(remain)));
            }
            JSONArray page = new JSONArray();
            int from = (Math.max(1, r.i("p", 1)) - 1) * PAGE;
            for (int i = rows.length() - 1 - from; i >= 0 && page.length() < PAGE; i--)
                page.put(rows.get(i));
            return js("s", 1, "cut", String.valueOf(remain), "listAry", page,
                    "NextUrl", from + PAGE < rows.length() ? ListRoutes.next(r, "p", from / PAGE + 2) : null);
        });
        // points: cons_1 not yet usable, cons_2 earned, cons_3 spent, cons_4 expired
        server.on("/member/point", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            JSONArray led = r.member.getJSONArray("points"), rows = new JSONArray();
            String now = Shop.date(0), soon = null;
            int expiring = 0;
            for (int i = led.length() - 1; i >= 0; i--) {
                JSONObject e = led.getJSONObject(i);
                int a = e.optInt("amount");
                boolean pending = e.optString("active_date").compareTo(now) > 0, expired = e.optString("expire_date").compareTo(now) < 0;
                int col = a < 0 ? 3 : expired ? 4 : pending ? 1 : 2;
                JSONObject row = js("event", e.optString("event"), "active_date", e.optString("active_date"), "expire_date", e.optString("expire_date"));
                for (int c = 1; c <= 4; c++)
                    row.put("cons_" + c, c == col ? String.valueOf(Math.abs(a)) : "-");
                rows.put(row);
                if (col == 2 && (soon == null || e.optString("expire_date").compareTo(soon) < 0))
                    soon = e.optString("expire_date");
            }
            for (int i = 0; soon != null && i < led.length(); i++)
                if (led.getJSONObject(i).optString("expire_date").equals(soon) && led.getJSONObject(i).optInt("amount") > 0)
                    expiring += led.getJSONObject(i).optInt("amount");
            return js("s", 1, "sumcons", String.valueOf(shop.points(r.member)),
                    "expire_point", soon == null ? "" : expiring + " points expire on " + soon, "listAry", rows);
        });
        // coupon tickets; timeStatus -1 expired, 0 not yet valid, 1 valid
        server.on("/api/couponTicket", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            JSONArray mine = r.member.getJSONArray("tickets"), out = new JSONArray();
            String now = Shop.date(0);
            for (int i = 0; i < mine.length(); i++) {
                JSONObject t = new JSONObject(mine.getJSONObject(i).toString());
                out.put(t.put("timeStatus", t.optString("expire_dt").compareTo(now) < 0 ? "-1" : t.optString("active_dt").compareTo(now) > 0 ? "0" : "1"));
            }
            return js("s", 1, "coupponTickets", out);
        });
        // D-coin history, newest first
        server.on("/api/getDCoinHistory", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            JSONArray led = r.member.getJSONArray("dcoins"), rows = new JSONArray();
            String soon = null;
            for (int i = led.length() - 1; i >= 0; i--) {
                JSONObject e = led.getJSONObject(i);
                int a = e.optInt("amount");
                rows.put(new JSONObject(e.toString()).put("UsePoint", (a > 0 ? "+" : "") + a));
                if (a > 0 && !e.optString("ExpireDate").isEmpty() && (soon == null || e.optString("ExpireDate").compareTo(soon) < 0))
                    soon = e.optString("ExpireDate");
            }
            return js("s", 1, "DCoin", String.valueOf(shop.dcoins(r.member)),
                    "ExpireStr", soon == null ? "" : "D-coins expire on " + soon, "Data", rows);
        });
        // sn: exchanges a current, unused ticket that offers it (storeBtn 1, storeBtnCanUse 1), once
        server.on("/api/couponExchange", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            JSONObject t = Shop.find(r.member.getJSONArray("tickets"), "SN", r.p("sn").trim());
            if (t == null)
                return js("s", 0, "msg", "No such coupon");
            if (t.optInt("storeBtn") != 1 || t.optInt("storeBtnCanUse") != 1 || shop.usableTicket(r.member, t.optString("coupon_ticket_id")) == null)
                return js("s", 0, "msg", "This coupon can't be exchanged");
            t.put("storeBtnCanUse", 0);
            return js("s", 1, "msg", "Coupon " + t.optString("SN") + " exchanged");
        });
        // cash: a refund of remaining cash, taken from the balance at once
        server.on("/member/cashReturn", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            int cash = r.i("cash", 0);
            if (cash <= 0 || cash > shop.cash(r.member))
                return js("s", 0, "msg", "Not enough cash to refund");
            Shop.add(r.member, "cash", js("date", Shop.date(0), "event", "Refund request", "orders_no", "", "amount", -cash, "comment", ""));
            return js("s", 1, "msg", "Refund of " + cash + " requested");
        });
        // the coin store: each product with a price in D-coins, shown in its first colour
        server.on("/api/dcoinStore", r -> {
            JSONArray all = shop.arr("products"), out = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i), c = p.getJSONArray("colors").getJSONObject(0);
                if (p.has("exchange_point"))
                    out.put(js("pid", p.optInt("id"), "colorId", c.optInt("id"), "title", p.optString("title"), "exchange_point",
                            p.optString("exchange_point"), "front_cover_image", shop.img(r.base, "cover", p.optString("id") + "_" + c.optString("id"))));
            }
            return js("s", 1, "Data", out);
        });
        // pid, cid, sid: redeems one coin-store item, recorded as an order paid in D-coins (worth NT$1 each, as in the cart)
        server.on("/api/dcoinExchange", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            JSONObject m = r.member, p = shop.product(r.p("pid")), c = Shop.color(p, r.p("cid"));
            if (c == null || !p.has("exchange_point"))
                return js("s", 0, "msg", "No such item");
            int price = p.optInt("exchange_point"), left = c.getJSONObject("stock").optInt(r.p("sid"));
            if (left < 1)
                return js("s", 0, "msg", "This size is sold out");
            if (shop.dcoins(m) < price)
                return js("s", 0, "msg", "Not enough D-coins");
            c.getJSONObject("stock").put(r.p("sid"), left - 1);
            String no = "A" + Shop.today("yyMMdd") + shop.next();
            shop.arr("orders").put(js("orders_no", no, "member", m.optString("id"), "create_dt", Shop.today("yyyy-MM-dd HH:mm:ss"),
                    "progress", 1, "isCancel", "0", "is_store", "0", "shipping_type", "3",
                    "shipping_txt", shop.data.getJSONObject("shippingWays").optString("3"), "pay_type", "", "fee_title", "", "pay_atm", "",
                    "pay_expire_dt", "", "receiver_name", m.optString("user_name"), "receiver_mobile", m.optString("phone"),
                    "receiver_address", m.getJSONObject("profile").optString("address"), "items", new JSONArray().put(js("id", shop.next(),
                            "pid", p.optString("id"), "colorId", c.optString("id"), "size", r.p("sid"), "price", price, "luckyBagId", "0")),
                    "discount_str", "", "discount_value", 0, "shipping_fee", 0, "other_fee", 0, "member_cash", 0, "UseDCoin", price,
                    "earn_shopping_point", 0, "GetDCoin", 0, "customer_note", "", "tryout_d", "", "invoice", JSONObject.NULL));
            Shop.add(m, "dcoins", js("WhatToDo", "Coin store", "amount", -price, "OrderNo", no, "EvType", "1",
                    "UpdateTime", Shop.date(0), "VaildDate", "", "ExpireDate", ""));
            return js("s", 1, "msg", "Redeemed: order " + no);
        });
    }
}
