/*
 * Stand-in for the shop's server (which can't be had here): its in-memory state, loaded from one
 * seed file and changed by the calls (sessions, carts, orders, ledgers, SMS codes).
 */
package com.welnerix.stubserver;

import static com.welnerix.stubserver.ShopServer.js;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** The shop: every list of the seed (products, members, orders, ...) as JSON, plus sessions and issued codes. */
public class Shop {
    public final JSONObject data;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> guests = new HashMap<>();
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Map<String, String> chains = new HashMap<>();
    private final Random random = new Random();
    private int seq = 1000;

    Shop(JSONObject data) {
        this.data = data;
    }

    /** Loads the seed: system property "stubserver.seed", else stubs/server/shop.json under the working directory. */
    public static Shop load() {
        try {
            String path = System.getProperty("stubserver.seed", "stubs/server/shop.json");
            return new Shop(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("seed not readable", e);
        }
    }

    public JSONArray arr(String key) {
        return data.optJSONArray(key);
    }

    /** The first object of the list whose field (compared as text) equals value, or null. */
    public JSONObject find(String list, String field, Object value) {
        return find(arr(list), field, value);
    }

    public static JSONObject find(JSONArray a, String field, Object value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(field) && o.optString(field).equals(String.valueOf(value)))
                return o;
        }
        return null;
    }

    public String next() {
        return String.valueOf(++seq);
    }

    public static String today(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    public static String date(long plusDays) {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + plusDays * 86400000L));
    }

    public static void add(JSONObject o, String list, Object item) throws JSONException {
        if (!o.has(list))
            o.put(list, new JSONArray());
        o.getJSONArray(list).put(item);
    }

    public static void remove(JSONArray a, Object item) {
        for (int i = a.length() - 1; i >= 0; i--)
            if (String.valueOf(a.opt(i)).equals(String.valueOf(item)))
                a.remove(i);
    }

    // ---- sessions and SMS codes

    public String login(JSONObject member) {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(sid, member.optString("id"));
        return sid;
    }

    /** Starts a guest's session; its cart (kept as a member with no wallets) joins the member it logs in as. */
    public String guest() {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        guests.put(sid, js("cart", new JSONArray(), "tickets", new JSONArray(), "profile", new JSONObject()));
        return sid;
    }

    public void logout(String sid) {
        if (sid != null) {
            sessions.remove(sid);
            guests.remove(sid);
        }
    }

    public JSONObject sessionGuest(String sid) {
        return sid == null ? null : guests.get(sid);
    }

    public JSONObject sessionMember(String sid) {
        return sid == null || !sessions.containsKey(sid) ? null : find("members", "id", sessions.get(sid));
    }

    public boolean hasSession(String memberId) {
        return sessions.containsValue(memberId);
    }

    /** Issues a 6-digit code to a phone (printed, as no SMS can be sent) and gives its token. */
    public String issueCode(String zone, String phone) {
        String token = "tok" + next(), code = String.format("%06d", random.nextInt(1000000));
        codes.put(token, js("zone", zone, "phone", phone, "code", code, "ok", false));
        System.out.println("[shop server] SMS to +" + zone + " " + phone + ": code " + code);
        return token;
    }

    public String lastCode(String zone, String phone) {
        String last = null;
        int best = -1;
        for (Map.Entry<String, JSONObject> e : codes.entrySet()) {
            int n = Integer.parseInt(e.getKey().substring(3));
            if (e.getValue().optString("zone").equals(zone) && e.getValue().optString("phone").equals(phone) && n > best) {
                best = n;
                last = e.getValue().optString("code");
            }
        }
        return last;
    }

    /** The code entry of a token when the code matches (it is then marked checked), else null. */
    public JSONObject checkCode(String token, String code) throws JSONException {
        JSONObject c = codes.get(token);
        if (c == null || !c.optString("code").equals(code))
            return null;
        return c.put("ok", true);
    }

    public JSONObject checkedCode(String token) {
        JSONObject c = codes.get(token);
        return c != null && c.optBoolean("ok") ? c : null;
    }

    public String chainFor(JSONObject member) {
        String chain = "chain" + next() + Long.toHexString(random.nextLong());
        chains.put(chain, member.optString("id"));
        return chain;
    }

    public JSONObject memberOfChain(String chain) {
        return chains.containsKey(chain) ? find("members", "id", chains.get(chain)) : null;
    }

    // ---- wallets

    public static int sum(JSONArray ledger) {
        int s = 0;
        for (int i = 0; ledger != null && i < ledger.length(); i++)
            s += ledger.optJSONObject(i).optInt("amount");
        return s;
    }

    public int cash(JSONObject m) {
        return sum(m.optJSONArray("cash"));
    }

    public int dcoins(JSONObject m) {
        return sum(m.optJSONArray("dcoins"));
    }

    /** Points usable now: entries already active and not expired (spent points count against them). */
    public int points(JSONObject m) {
        int s = 0;
        JSONArray a = m.optJSONArray("points");
        String now = date(0);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e.optString("active_date").compareTo(now) <= 0 && e.optString("expire_date").compareTo(now) >= 0)
                s += e.optInt("amount");
        }
        return s;
    }

    // ---- products and pictures

    public String img(String base, String kind, String name) {
        return base + "/img/" + kind + "/" + name + ".png";
    }

    /** The placeholder colour of a kind of picture, or null for no such kind. */
    public Integer imageColor(String kind) {
        String hex = data.optJSONObject("imageColors").optString(kind, null);
        return hex == null ? null : Integer.parseInt(hex, 16);
    }

    public JSONObject product(String pid) {
        return find("products", "id", pid);
    }

    public static JSONObject color(JSONObject p, String colorId) {
        return p == null ? null : find(p.optJSONArray("colors"), "id", colorId);
    }

    /** {product, colour} of a colour's detail id, or null. */
    public JSONObject[] byDetail(int detail) {
        JSONArray ps = arr("products");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject c = find(ps.optJSONObject(i).optJSONArray("colors"), "detail", detail);
            if (c != null)
                return new JSONObject[]{ps.optJSONObject(i), c};
        }
        return null;
    }

    public String name(String list, String id) {
        JSONObject o = find(list, "id", id);
        return o == null ? "" : o.optString("name");
    }

    // ---- carts and orders

    public JSONArray cart(JSONObject m) {
        return m.optJSONArray("cart");
    }

    /** Adds one pair to the member's cart; gives null, or why not. */
    public String addCart(JSONObject m, String pid, String colorId, String size, String luckyBagId) throws JSONException {
        JSONObject c = color(product(pid), colorId);
        if (c == null || !c.optJSONObject("stock").has(size))
            return "No such product";
        int inCart = 0;
        for (int i = 0; i < cart(m).length(); i++) {
            JSONObject l = cart(m).getJSONObject(i);
            if (l.optString("pid").equals(pid) && l.optString("colorId").equals(colorId) && l.optString("size").equals(size))
                inCart++;
        }
        if (c.getJSONObject("stock").optInt(size) <= inCart)
            return "This size is sold out";
        cart(m).put(js("line", Integer.parseInt(next()), "pid", pid, "colorId", colorId, "size", size, "luckyBagId", luckyBagId));
        return null;
    }

    /**
     * What the cart costs with the chosen shipping (sp), payment (py), discount type (dt: 1 shopping
     * credit, 2 VIP, 3 the full-purchase gift, 4 code couponId, 6 ticket couponTicketId) and D-coins (UseDCoin > 0).
     */
    public JSONObject totals(JSONObject m, Map<String, String> p) throws JSONException {
        int product = 0, discount = 0, site = 0, coins = 0;
        JSONArray lines = cart(m);
        for (int i = 0; i < lines.length(); i++)
            product += (int) Double.parseDouble(product(lines.getJSONObject(i).optString("pid")).optString("show_price"));
        int sp = parse(p.get("sp"), -1), py = parse(p.get("py"), -1), dt = parse(p.get("dt"), 0);
        int ship = sp > -1 && product < data.optInt("freeShipping") ? data.getJSONObject("shippingFees").optInt(String.valueOf(sp)) : 0;
        int fee = data.getJSONObject("payFees").optInt(String.valueOf(py));
        String text = "";
        JSONObject ticket = null, coupon = null;
        if (dt == 2 && m.getJSONObject("profile").optInt("lv") >= 2) {
            discount = (int) Math.round(product * (1 - data.optDouble("vipRate")));
            text = data.getJSONArray("levels").getJSONObject(2).optString("name");
        } else if (dt == 4 && (coupon = find("coupons", "code", p.get("couponId"))) != null && product >= coupon.optInt("min")) {
            discount = coupon.optInt("amount");
            text = coupon.optString("title");
        } else if (dt == 6 && (ticket = usableTicket(m, p.get("couponTicketId"))) != null) {
            double a = ticket.optDouble("amount");
            discount = (int) Math.round(a < 1 ? product * (1 - a) : a);
            text = ticket.optString("title");
        } else if (dt == 3 && product >= data.optInt("freeShipping"))
            text = data.optString("fullGift");
        int rest = Math.max(0, product + ship + fee - discount);
        if (dt == 1)
            rest -= site = Math.max(0, Math.min(cash(m), rest));
        int usable = Math.max(0, Math.min(dcoins(m), rest));
        if (parse(p.get("UseDCoin"), 0) > 0)
            rest -= coins = usable;
        return js("product", product, "ship", ship, "fee", fee, "discount", discount, "discountText", text, "site", site,
                "coins", coins, "usableCoins", usable, "total", rest, "dt", dt, "sp", sp, "py", py, "ticket", ticket, "count", lines.length(),
                "earnPoints", rest / 100, "earnCoins", rest / 100);
    }

    /** An unused, current coupon ticket of the member, or null. */
    public JSONObject usableTicket(JSONObject m, String id) {
        JSONObject t = find(m.optJSONArray("tickets"), "coupon_ticket_id", id);
        String now = date(0);
        return t == null || !"0".equals(t.optString("used")) || t.optString("active_dt").compareTo(now) > 0
                || t.optString("expire_dt").compareTo(now) < 0 ? null : t;
    }

    static int parse(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Turns the member's cart into an order, as totals() prices it with the same parameters, plus
     * receiver_name, receiver_mobile, receiver_address and customer_note: takes the stock, spends
     * the credit, coins and ticket, adds the points (usable in 14 days) and coins to earn, and
     * empties the cart. Gives the order, or null when the cart is empty or a pair is sold out.
     */
    public JSONObject placeOrder(JSONObject m, Map<String, String> p) throws JSONException {
        JSONArray lines = cart(m);
        if (lines.length() == 0)
            return null;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            if (color(product(l.optString("pid")), l.optString("colorId")).getJSONObject("stock").optInt(l.optString("size")) < 1)
                return null;
        }
        JSONObject t = totals(m, p);
        String no = "A" + today("yyMMdd") + next(), now = today("yyyy-MM-dd HH:mm:ss");
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i), pr = product(l.optString("pid"));
            JSONObject stock = color(pr, l.optString("colorId")).getJSONObject("stock");
            stock.put(l.optString("size"), stock.optInt(l.optString("size")) - 1);
            items.put(js("id", next(), "pid", l.optString("pid"), "colorId", l.optString("colorId"), "size", l.optString("size"),
                    "price", (int) Double.parseDouble(pr.optString("show_price")), "luckyBagId", l.optString("luckyBagId")));
        }
        String ship = data.getJSONObject("shippingWays").optString(String.valueOf(t.optInt("sp")));
        JSONObject prof = m.getJSONObject("profile");
        JSONObject o = js("orders_no", no, "member", m.optString("id"), "create_dt", now, "progress", 1, "isCancel", "0",
                "is_store", "0", "shipping_type", String.valueOf(t.optInt("sp")), "shipping_txt", ship,
                "pay_type", String.valueOf(t.optInt("py")), "fee_title", data.getJSONObject("payWays").optString(String.valueOf(t.optInt("py"))),
                "pay_atm", "", "pay_expire_dt", "",
                "receiver_name", or(p.get("receiver_name"), m.optString("user_name")),
                "receiver_mobile", or(p.get("receiver_mobile"), m.optString("phone")),
                "receiver_address", or(p.get("receiver_address"), prof.optString("address")), "items", items,
                "discount_str", t.optString("discountText"), "discount_value", t.optInt("discount"),
                "shipping_fee", t.optInt("ship"), "other_fee", t.optInt("fee"), "member_cash", t.optInt("site"),
                "UseDCoin", t.optInt("coins"), "earn_shopping_point", t.optInt("earnPoints"), "GetDCoin", t.optInt("earnCoins"),
                "customer_note", or(p.get("customer_note"), ""), "tryout_d", "7", "invoice", JSONObject.NULL);
        arr("orders").put(o);
        String day = date(0);
        if (t.optInt("site") > 0)
            add(m, "cash", js("date", day, "event", "Order", "orders_no", no, "amount", -t.optInt("site"), "comment", ""));
        if (t.optInt("coins") > 0)
            add(m, "dcoins", js("WhatToDo", "Order", "amount", -t.optInt("coins"), "OrderNo", no, "EvType", "1",
                    "UpdateTime", day, "VaildDate", "", "ExpireDate", ""));
        if (t.optInt("earnCoins") > 0)
            add(m, "dcoins", js("WhatToDo", "Order reward", "amount", t.optInt("earnCoins"), "OrderNo", no, "EvType", "1",
                    "UpdateTime", day, "VaildDate", date(14), "ExpireDate", date(380)));
        if (t.optInt("earnPoints") > 0)
            add(m, "points", js("event", "Order reward", "orders_no", no, "amount", t.optInt("earnPoints"), "active_date", date(14), "expire_date", date(380)));
        JSONObject ticket = t.optJSONObject("ticket");
        if (ticket != null)
            ticket.put("used", "1").put("orders_no", no);
        m.put("cart", new JSONArray());
        return o;
    }

    static String or(String s, String def) {
        return s == null || s.isEmpty() ? def : s;
    }

    /** The member's orders, newest first. */
    public JSONArray orders(JSONObject m) {
        JSONArray all = arr("orders"), mine = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--)
            if (all.optJSONObject(i).optString("member").equals(m.optString("id")))
                mine.put(all.optJSONObject(i));
        return mine;
    }

    public JSONObject order(JSONObject m, String no) {
        JSONObject o = find("orders", "orders_no", no);
        return o == null || m == null || !o.optString("member").equals(m.optString("id")) ? null : o;
    }

    /** Cancels an order not yet shipped: gives back the stock, credit and coins spent, and drops the rewards it earned. */
    public boolean cancel(JSONObject m, JSONObject o) throws JSONException {
        if (o.optInt("progress") > 2 || "1".equals(o.optString("isCancel")) || "1".equals(o.optString("is_store")))
            return false;
        o.put("isCancel", "1");
        JSONArray items = o.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i), c = color(product(it.optString("pid")), it.optString("colorId"));
            c.getJSONObject("stock").put(it.optString("size"), c.getJSONObject("stock").optInt(it.optString("size")) + 1);
        }
        String no = o.optString("orders_no");
        for (String[] l : new String[][]{{"points", "orders_no"}, {"dcoins", "OrderNo"}})
            for (int i = m.getJSONArray(l[0]).length() - 1; i >= 0; i--)
                if (m.getJSONArray(l[0]).getJSONObject(i).optString(l[1]).equals(no) && m.getJSONArray(l[0]).getJSONObject(i).optInt("amount") > 0)
                    m.getJSONArray(l[0]).remove(i);
        if (o.optInt("member_cash") > 0)
            add(m, "cash", js("date", date(0), "event", "Cancel", "orders_no", no, "amount", o.optInt("member_cash"), "comment", ""));
        if (o.optInt("UseDCoin") > 0)
            add(m, "dcoins", js("WhatToDo", "Cancel", "amount", o.optInt("UseDCoin"), "OrderNo", no, "EvType", "2",
                    "UpdateTime", date(0), "VaildDate", date(0), "ExpireDate", date(380)));
        return true;
    }
}
