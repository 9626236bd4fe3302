/*
 * Stand-in for the shop's server (which can't be had here): logins, profile, push token, phone
 * codes, sign-up, zip codes and FAQ pages.
 */
package com.welnerix.stubserver;

import static com.welnerix.stubserver.ShopServer.js;

import org.json.JSONArray;
import org.json.JSONObject;

/** Member paths; a login starts a session (cookie DAFSID) that later calls carry, as does a guest's first profile call. */
public class MemberRoutes {
    /**
     * Registers the member handlers. Each login path ends in login(), which merges a guest cart
     * and replaces the session cookie.
     */
    static void add(ShopServer server) {
        Shop shop = server.shop;
        // account (e-mail) and password, or account = phone with zone; verifyKey is not checked
        server.on("/auth/ajaxLogin", r -> {
            // Sending zone makes this a phone login, with the phone number in account.
            JSONObject m = r.p.containsKey("zone") ? phoneMember(shop, r.p("zone"), r.p("account"))
                    : shop.find("members", "account", r.p("account"));
            // An unknown account answers s -1, while a wrong password answers s 0.
            if (m == null)
                return js("s", -1, "msg", "No such account");
            if (!m.optString("password").equals(r.p("password")))
                return js("s", 0, "msg", "Wrong password");
            return login(shop, r, m).put("msg", "Welcome back, " + m.optString("user_name"));
        });
        // Facebook and LINE logins find the member whose stored fbToken or lineId equals the value
        // sent.
        server.on("/member/fbauth", r -> social(shop, r, "fbToken", r.p("access_token")));
        server.on("/auth/AppLineLogin", r -> social(shop, r, "lineId", r.p("LineID")));
        server.on("/member/logout", r -> {
            // The session is dropped, and Max-Age=0 has the client delete the cookie.
            shop.logout(r.sid);
            r.setCookie = "DAFSID=; Path=/; Max-Age=0";
            return js("s", 1);
        });
        server.on("/api/getProfile", r -> {
            JSONObject m = r.member;
            if (m == null) {
                // a new visitor's session (the app keeps this answer's cookie) holds its guest cart
                if (r.buyer == null)
                    r.setCookie = "DAFSID=" + shop.guest() + "; Path=/; HttpOnly";
                return js("s", 0, "msg", "Please log in first");
            }
            // d is a copy made through toString, so the keys added below aren't written into the
            // member's stored profile.
            JSONObject pr = m.getJSONObject("profile"), d = new JSONObject(pr.toString());
            JSONArray lv = shop.arr("levels");
            int level = pr.optInt("lv");
            // The profile's lv indexes the seed's levels. isEmailOk means the account contains
            // "@", and the other flags mean the phone, fbToken or lineId is non-empty.
            d.put("member_id", m.optString("id")).put("account", m.optString("account")).put("user_name", m.optString("user_name"))
                    .put("lv_name", lv.getJSONObject(level).optString("name")).put("fbName", m.optString("fbName"))
                    .put("lineName", m.optString("lineName")).put("mobile", m.optString("phone"))
                    .put("cash", String.valueOf(shop.cash(m))).put("point", String.valueOf(shop.points(m)))
                    .put("card_img", shop.img(r.base, "card", "lv" + level)).put("isEmailOk", m.optString("account").contains("@"))
                    .put("isMobileOk", !m.optString("phone").isEmpty()).put("isFbOk", !m.optString("fbToken").isEmpty())
                    .put("isLineOk", !m.optString("lineId").isEmpty());
            JSONObject out = js("s", 1, "OwnDCoin", String.valueOf(shop.dcoins(m)), "Data", d);
            // needScore is sent only when a higher level exists. It is that level's need less the
            // member's score, never below 0: need 500 with score 320 gives "180 more to" its name.
            if (level + 1 < lv.length()) {
                int need = Math.max(0, lv.getJSONObject(level + 1).optInt("need") - m.optInt("score"));
                out.put("needScore", String.valueOf(need)).put("myScoreMsg", need + " more to " + lv.getJSONObject(level + 1).optString("name"));
            }
            return out;
        });
        server.on("/api/AppPushToken", r -> {
            if (r.member == null)
                return js("s", 0, "msg", "Please log in first");
            // Each call overwrites the member's push token, device and ad token.
            r.member.put("pushToken", r.p("pushToken")).put("device", r.p("DType")).put("adToken", r.p("ADToken"));
            return js("s", 1);
        });
        server.on("/api/zipcode", r -> js("s", 1, "Data", shop.arr("zipcodes")));
        server.on("/index/faqContent", r -> {
            // m picks a FAQ entry by key; an unknown key gives a page with just a "FAQ" heading.
            JSONObject f = shop.data.getJSONObject("faq").optJSONObject(r.p("m"));
            return "<html><body>" + (f == null ? "<h3>FAQ</h3>" : "<h3>" + f.optString("title") + "</h3>" + f.optString("body")) + "</body></html>";
        });
        // phone codes: a code is issued (and printed) per request; checking it gives a chain for a password reset
        server.on("/api/AppGetPhoneAuth", r -> r.p("phone").isEmpty() ? js("s", 0, "msg", "Please enter your phone number")
                : js("s", 1, "token", shop.issueCode(r.p("zone"), r.p("phone"))));
        server.on("/api/checkPhoneAuth", r -> {
            // checkCode gives null for a wrong code or an unknown token.
            JSONObject c = shop.checkCode(r.p("token"), r.p("code"));
            if (c == null)
                return js("s", 0, "msg", "Wrong code");
            // Any restpw value, even an empty one, turns the check into a reset: the code's own
            // zone and phone find the member, whose chain is returned.
            if (r.p.containsKey("restpw")) {
                JSONObject m = phoneMember(shop, c.optString("zone"), c.optString("phone"));
                return m == null ? js("s", 0, "msg", "No such account") : js("s", 1, "chain", shop.chainFor(m), "msg", "OK");
            }
            return js("s", 1, "msg", "OK");
        });
        server.on("/member/signup", r -> {
            // p_token must name a code already checked for this same phone.
            JSONObject c = shop.checkedCode(r.p("p_token"));
            if (c == null || !c.optString("phone").equals(r.p("phone")))
                return js("s", 0, "msg", "Please verify your phone first");
            // Sign-up is refused if the account, or the zone and phone pair, already belongs to a
            // member.
            if (shop.find("members", "account", r.p("account")) != null || phoneMember(shop, r.p("zone"), r.p("phone")) != null)
                return js("s", 0, "msg", "This account already exists");
            // The password needs at least 6 characters and the user name must be non-empty.
            if (r.p("password").length() < 6 || r.p("user_name").isEmpty())
                return js("s", 0, "msg", "Please fill in every field");
            // A new member starts with empty lists and its own copy of newProfile, made through
            // toString, so members don't share one profile object.
            JSONObject m = js("id", shop.next(), "account", r.p("account"), "password", r.p("password"), "user_name", r.p("user_name"),
                    "zone", r.p("zone"), "phone", r.p("phone"), "fbToken", "", "lineId", "", "fbName", "", "lineName", "", "score", 0,
                    "cash", new JSONArray(), "points", new JSONArray(), "dcoins", new JSONArray(), "cart", new JSONArray(),
                    "wish", new JSONArray(), "arrivals", new JSONArray(), "tickets", new JSONArray(), "pushToken", "",
                    "profile", new JSONObject(shop.data.getJSONObject("newProfile").toString()));
            // The member is added to the shop's members and logged in at once.
            shop.arr("members").put(m);
            return login(shop, r, m).put("msg", "Welcome, " + m.optString("user_name"));
        });
        server.on("/auth/changePhonePw", r -> {
            // A chain that leads to no member answers "This link has expired".
            JSONObject m = shop.memberOfChain(r.p("chain"));
            if (m == null)
                return js("s", 0, "msg", "This link has expired");
            // pass1 needs at least 6 characters and must equal pass2.
            if (r.p("pass1").length() < 6 || !r.p("pass1").equals(r.p("pass2")))
                return js("s", 0, "msg", "The passwords differ or are too short");
            m.put("password", r.p("pass1"));
            return js("s", 1);
        });
    }

    /**
     * Scans the members in order and returns the first whose zone and phone both match exactly, or
     * null.
     */
    static JSONObject phoneMember(Shop shop, String zone, String phone) {
        JSONArray ms = shop.arr("members");
        for (int i = 0; i < ms.length(); i++)
            if (ms.optJSONObject(i).optString("zone").equals(zone) && ms.optJSONObject(i).optString("phone").equals(phone))
                return ms.optJSONObject(i);
        return null;
    }

    static JSONObject social(Shop shop, ShopServer.Req r, String key, String value) throws Exception {
        // An empty value is treated as no match, because members made by sign-up store "" as
        // fbToken and lineId and would match an empty value.
        JSONObject m = value.isEmpty() ? null : shop.find("members", key, value);
        return m == null ? js("s", 0, "msg", "No member is linked to this login") : login(shop, r, m);
    }

    static JSONObject login(Shop shop, ShopServer.Req r, JSONObject m) throws Exception {
        // a guest's cart joins the member's (a pair out of stock by then stays behind)
        JSONArray guest = r.member == null && r.buyer != null ? shop.cart(r.buyer) : new JSONArray();
        for (int i = 0; i < guest.length(); i++) {
            JSONObject l = guest.getJSONObject(i);
            shop.addCart(m, l.optString("pid"), l.optString("colorId"), l.optString("size"), l.optString("luckyBagId"));
        }
        // The old session, guest or not, is ended, and a new one is issued for the member.
        shop.logout(r.sid);
        r.setCookie = "DAFSID=" + shop.login(m) + "; Path=/; HttpOnly";
        return js("s", 1, "memberId", m.optString("id"), "user_name", m.optString("user_name"));
    }
}
