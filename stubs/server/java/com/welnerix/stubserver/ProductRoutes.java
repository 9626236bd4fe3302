/*
 * Stand-in for the shop's server (which can't be had here): product pages (also of the coin
 * store), "maybe you like", arrival notices, the wish list and size recommendations.
 */
package com.welnerix.stubserver;

import static com.welnerix.stubserver.ShopServer.js;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

/** Product paths; a product's colours, sizes, stock and pictures come from the seed. */
public class ProductRoutes {
    static void add(ShopServer server) {
        Shop shop = server.shop;
        // productId, color, isDC=1 for the coin store
        server.on("/api/AppProductShow", r -> {
            JSONObject p = shop.product(r.p("productId"));
            if (Shop.color(p, r.p("color")) == null)
                return js("s", 0, "msg", "No such product");
            boolean dc = "1".equals(r.p("isDC"));
            String pid = p.optString("id");
            JSONObject colours = new JSONObject(), titles = new JSONObject(), swatches = new JSONObject(), stock = new JSONObject();
            JSONArray wish = r.member == null ? new JSONArray() : r.member.getJSONArray("wish");
            JSONArray cs = p.getJSONArray("colors");
            for (int i = 0; i < cs.length(); i++) {
                JSONObject c = cs.getJSONObject(i), st = new JSONObject();
                String cid = c.optString("id"), id = pid + "_" + cid;
                int total = 0;
                for (int s = 0; s < p.getJSONArray("sizes").length(); s++) {
                    String size = p.getJSONArray("sizes").optString(s);
                    st.put(size, String.valueOf(c.getJSONObject("stock").optInt(size)));
                    total += c.getJSONObject("stock").optInt(size);
                }
                JSONObject d = js("id", c.optInt("detail"), "BuyNextTime", ListRoutes.anyIn(wish, Set.of(c.optString("detail"))) ? "Y" : "N",
                        "title", p.optString("title"), "subTitle", p.optString("subTitle"),
                        "preorder_status", p.optString("preorder_dt").isEmpty() ? "0" : "2", "preorder_dt", p.optString("preorder_dt"),
                        "Sizes", p.getJSONArray("sizes"), "category", new JSONArray().put(shop.name("categories", p.optString("cat"))),
                        dc ? "image_show_dc" : "image_show", new JSONArray().put(shop.img(r.base, "show", id + "_1")).put(shop.img(r.base, "show", id + "_2")),
                        "detail_img", new JSONArray().put(shop.img(r.base, "detail", id)), "model_img", new JSONArray().put(shop.img(r.base, "model", id)));
                if (dc)
                    d.put("exchange_point", p.optString("exchange_point", "0")).put("stock", String.valueOf(total));
                colours.put(cid, d);
                titles.put(cid, c.optString("name"));
                swatches.put(cid, js("Type", "ColorCode", "Code", c.optString("code")));
                stock.put(cid, st);
            }
            JSONObject desc = js("商品資訊", js("comment", p.optString("info")), "商品描述", js("comment", p.optString("desc")),
                    "試穿心得", js("comment", p.optString("fit")));
            if (dc)
                desc.put("兌換商品描述", js("comment", p.optString("redeem")));
            JSONObject cur = shop.data.getJSONObject("currency");
            JSONObject another = js("FlapsStock", new JSONObject(), "SizeImg", shop.img(r.base, "size", "cat" + p.optString("cat")),
                    "color_title", titles, "color", swatches, "Stock", stock, "youtubeVideoID", p.optString("video"),
                    "priceLabel", cur.optString("Label"), "price", p.optString("price"), "show_price", p.optString("show_price"),
                    "MoneyType", js("Type", cur.optString("Type")), "description", desc);
            JSONArray tags = new JSONArray();
            for (int t = 0; t < p.getJSONArray("tags").length(); t++) {
                String name = shop.name("tags", p.getJSONArray("tags").optString(t));
                tags.put(js("text", name, "fullLink", r.base + "/product/aitag/" + ListRoutes.enc(name) + "/"));
            }
            JSONObject bag = null;
            for (int b = 0; b < shop.arr("luckyBags").length(); b++)
                if (ListRoutes.anyIn(shop.arr("luckyBags").getJSONObject(b).getJSONArray("products"), Set.of(pid)))
                    bag = shop.arr("luckyBags").getJSONObject(b);
            return js("s", 1, "Data", js(pid, colours), "anotherData", another, "TagData", tags.length() == 0 ? JSONObject.NULL : tags,
                    "recom_size", recommend(r.member, p.getJSONArray("sizes")), "YouLike", js("data", like(shop, r, p.optString("cat"), pid)),
                    "luckyBag", bag == null ? JSONObject.NULL : js("id", bag.optString("id"), "eventName", bag.optString("eventName")),
                    "marketingF", p.optString("marketing").isEmpty() ? JSONObject.NULL : p.optString("marketing"));
        });
        server.on("/api/AppYouLike", r -> js("s", 1, "Data", like(shop, r, null, "")));
        // arrival notice for a colour (did = its detail id)
        server.on("/product/show", r -> {
            if (r.member == null || shop.byDetail(r.i("did", -1)) == null)
                return js("code", 0, "msg", r.member == null ? "Please log in first" : "No such product");
            Shop.remove(r.member.getJSONArray("arrivals"), r.i("did", -1));
            r.member.getJSONArray("arrivals").put(r.i("did", -1));
            return js("code", 1);
        });
        // pid, foot_l, foot_w (cm): the size nearest the foot; a member's foot size is kept for the page's recommendation
        server.on("/api/sizeRecommend", r -> {
            JSONObject p = shop.product(r.p("pid"));
            double foot = num(r.p("foot_l")), width = num(r.p("foot_w"));
            if (p == null || p.getJSONArray("sizes").optDouble(0, -1) < 0)
                return js("s", -1, "m", "No size recommendation for this product");
            if (foot < 15 || foot > 32 || width < 5 || width > 15)
                return js("s", -2, "m", "Please enter your foot length and width in cm");
            if (r.member != null)
                r.member.getJSONObject("profile").put("foot_l", r.p("foot_l").trim()).put("foot_w", r.p("foot_w").trim());
            String rs = nearest(p.getJSONArray("sizes"), foot);
            return rs == null ? js("s", 0, "m", "No size near your foot length of " + r.p("foot_l").trim() + " cm", "m2", "Please measure your foot again")
                    : js("s", 1, "m", r.member == null ? "Log in to keep your foot size" : "Foot length " + r.p("foot_l").trim() + " cm saved", "rs", rs);
        });
        // wish list by a colour's detail id (pid)
        server.on("/member/AddNextBuy", r -> wish(shop, r, true));
        server.on("/member/delNextBuy", r -> wish(shop, r, false));
    }

    static JSONObject wish(Shop shop, ShopServer.Req r, boolean add) {
        if (r.member == null)
            return js("s", 0, "msg", "Please log in first");
        if (shop.byDetail(r.i("pid", -1)) == null)
            return js("s", 0, "msg", "No such product");
        JSONArray w = r.member.optJSONArray("wish");
        Shop.remove(w, r.i("pid", -1));
        if (add)
            w.put(r.i("pid", -1));
        return js("s", 1);
    }

    /** Sizes: the one nearest the member's foot length (s 1, rs); -2 for a guest; 0, saying why, with no foot length or none within 1 cm. */
    static JSONObject recommend(JSONObject m, JSONArray sizes) {
        if (m == null)
            return js("s", -2, "m", "");
        double foot = m.optJSONObject("profile").optDouble("foot_l", 0);
        String rs = nearest(sizes, foot);
        if (rs == null)
            return js("s", 0, "m", foot > 0 ? "No size near your foot length of " + m.optJSONObject("profile").optString("foot_l") + " cm"
                    : "Save your foot size to get a size");
        return js("s", 1, "m", "", "rs", rs);
    }

    /** The size nearest a foot length, or null when none is within 1 cm. */
    static String nearest(JSONArray sizes, double foot) {
        double best = 1.0001;
        String rs = null;
        for (int i = 0; i < sizes.length(); i++) {
            double s = sizes.optDouble(i, -99);
            if (Math.abs(s - foot) < best) {
                best = Math.abs(s - foot);
                rs = sizes.optString(i);
            }
        }
        return rs;
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Up to four other products (of a category, when given) whose colours are not on the wish list. */
    static JSONArray like(Shop shop, ShopServer.Req r, String cat, String except) {
        JSONArray out = new JSONArray(), all = shop.arr("products");
        JSONArray wish = r.member == null ? new JSONArray() : r.member.optJSONArray("wish");
        for (int i = 0; i < all.length() && out.length() < 4; i++) {
            JSONObject p = all.optJSONObject(i), c = p.optJSONArray("colors").optJSONObject(0);
            if (p.has("exchange_point") || p.optString("id").equals(except) || (cat != null && !cat.equals(p.optString("cat")))
                    || ListRoutes.anyIn(wish, Set.of(c.optString("detail"))))
                continue;
            out.put(js("front_cover_image", shop.img(r.base, "cover", p.optString("id") + "_" + c.optString("id")),
                    "pid", p.optInt("id"), "colorId", c.optInt("id")));
        }
        return out;
    }
}
