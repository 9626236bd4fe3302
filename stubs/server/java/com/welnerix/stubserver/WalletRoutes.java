/*
 * Stand-in for the shop's server (which can't be had here): the member's cash, points, coupon
 * tickets and D-coins, each computed from its ledger.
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
                    "NextUrl", page.length() == 0 ? null : ListRoutes.next(r, "p", from / PAGE + 2));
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
    }
}
