/*
 * Stand-in for the shop's server (which can't be had here): product lists (page sets, categories,
 * heels, tags, searches, lucky bags) and the sale countdown.
 */
package com.welnerix.stubserver;

import static com.welnerix.stubserver.ShopServer.js;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lists answer {"s":1,"type":1,"PagersetName","NextUrl"(absent on the last page),"LuckyBagImg","TagData":[{"text","fullLink"}],
 * "Data":[{"pid","colorId","title","price","front_cover_image","bottomColor"}]}, one item per colour, PAGE items a page
 * (parameter p); a page set of web content answers type 2 with "Url" or type 3 with "Html". The filter screen's options
 * (/product/searchV2Options) are {"s":1,"size","color","heel","shoes","orderby":[{"id","text"}]} of the list's products.
 */
public class ListRoutes {
    /**
     * Items per page: page p shows the items from (p-1)*6 up to (p-1)*6+5.
     */
    static final int PAGE = 6;

    /**
     * Registers the list handlers. Each prefixed path takes its key from the segment after the
     * prefix and puts it into the parameters. It then hands off to list(), which filters through
     * products().
     */
    static void add(ShopServer server) {
        Shop shop = server.shop;
        server.onPrefix("/product/pageSet/", r -> {
            // An unknown page set id answers s 0.
            JSONObject ps = shop.find("pageSets", "id", seg(r, "/product/pageSet/"));
            if (ps == null)
                return js("s", 0, "msg", "No such page");
            // A page set with a url answers type 2, and one with html answers type 3. A url wins
            // when both are set; with neither, the page set becomes a product list filtered by
            // PageSetID.
            if (ps.has("url"))
                return js("s", 1, "type", 2, "PagersetName", ps.optString("name"), "Url", r.base + ps.optString("url"));
            if (ps.has("html"))
                return js("s", 1, "type", 3, "PagersetName", ps.optString("name"), "Html", ps.optString("html"));
            r.p.put("PageSetID", ps.optString("id"));
            return list(shop, r, ps.optString("name"), "");
        });
        server.onPrefix("/product/list/", r -> {
            // The path's category overwrites any CatID that was sent.
            r.p.put("CatID", seg(r, "/product/list/"));
            return list(shop, r, shop.name("categories", r.p("CatID")), "");
        });
        server.onPrefix("/product/heel/", r -> {
            r.p.put("searchHeel", seg(r, "/product/heel/"));
            return list(shop, r, shop.name("heels", r.p("searchHeel")), "");
        });
        server.onPrefix("/product/aitag/", r -> {
            List<String> ids = new ArrayList<>();
            // Each comma-separated tag name maps to its id, and an unknown name becomes "-". If
            // every name were unknown and dropped, set() would leave the tag filter empty and let
            // every product through; "-" keeps such a list from doing that.
            for (String name : seg(r, "/product/aitag/").split(",")) {
                JSONObject t = shop.find("tags", "name", name);
                ids.add(t == null ? "-" : t.optString("id"));
            }
            r.p.put("searchTagID", String.join(",", ids));
            // The title is the path segment with its commas turned into spaces.
            return list(shop, r, seg(r, "/product/aitag/").replace(",", " "), "");
        });
        // A search without a keyword has no title of its own: the screen keeps the one it has.
        server.on("/product/search", r -> list(shop, r, r.p("searchName").isEmpty() ? null : r.p("searchName"), ""));
        // This answers just as /product/search does, with a null title when no keyword is sent.
        server.on("/product/searchV2ForPageset", r -> list(shop, r, r.p("searchName").isEmpty() ? null : r.p("searchName"), ""));
        server.on("/product/luckybag", r -> {
            JSONObject bag = shop.find("luckyBags", "id", r.p("id"));
            if (bag == null)
                return js("s", 0, "msg", "No such lucky bag");
            // products() then keeps only the bag's products, in the bag's order, and the bag's
            // image goes out as LuckyBagImg.
            r.p.put("luckyBag", bag.optString("id"));
            return list(shop, r, bag.optString("eventName"), shop.img(r.base, "luckybag", bag.optString("id")));
        });
        server.on("/product/searchV2Options", r -> {
            // Built from products(), so the current filters shape the options, but searchSize and
            // searchColor (applied only in list) do not. Sizes, heels and categories come out in
            // string order, and colours in first-seen order.
            Set<String> sizes = new TreeSet<>(), colors = new LinkedHashSet<>(), heels = new TreeSet<>(), cats = new TreeSet<>();
            for (JSONObject p : products(shop, r)) {
                heels.add(p.optString("heel"));
                cats.add(p.optString("cat"));
                for (int c = 0; c < p.getJSONArray("colors").length(); c++) {
                    JSONObject stock = p.getJSONArray("colors").getJSONObject(c).getJSONObject("stock");
                    colors.add(p.getJSONArray("colors").getJSONObject(c).optString("name"));
                    // A size is offered only if some colour has it in stock.
                    for (int i = 0; i < p.getJSONArray("sizes").length(); i++)
                        if (stock.optInt(p.getJSONArray("sizes").optString(i)) > 0)
                            sizes.add(p.getJSONArray("sizes").optString(i));
                }
            }
            return js("s", 1, "size", options(shop, sizes, null), "color", options(shop, colors, null), "heel", options(shop, heels, "heels"),
                    "shoes", options(shop, cats, "categories"), "orderby", new JSONArray().put(js("id", "1", "text", "Newest"))
                            .put(js("id", "2", "text", "Price: low to high")).put(js("id", "3", "text", "Price: high to low")));
        });
        // The countdown is copied through toString, so adding s doesn't change the seed.
        server.on("/api/AppCountDown", r -> new JSONObject(shop.data.getJSONObject("countdown").toString()).put("s", 1));
    }

    /**
     * The first segment after the prefix: "/product/list/7/x" with "/product/list/" gives "7", and
     * a path equal to the prefix gives "".
     */
    static String seg(ShopServer.Req r, String prefix) {
        return r.path.substring(prefix.length()).split("/")[0];
    }

    /**
     * Merges the comma lists of several keys, trimmed, with blanks dropped and repeats kept once,
     * in first-seen order. For example, HeelVal " 3, ,5" gives {3, 5}.
     */
    static Set<String> set(ShopServer.Req r, String... keys) {
        Set<String> s = new LinkedHashSet<>();
        for (String k : keys)
            for (String v : r.p(k).split(","))
                if (!v.trim().isEmpty())
                    s.add(v.trim());
        return s;
    }

    /** Filter options [{"id","text"}]: the ids with their names in the seed's list (or the ids themselves). */
    static JSONArray options(Shop shop, Set<String> ids, String list) {
        JSONArray a = new JSONArray();
        for (String id : ids)
            a.put(js("id", id, "text", list == null ? id : shop.name(list, id)));
        return a;
    }

    /**
     * The products that pass the filters (comma lists; empty = any): searchName (in title, category or tag),
     * searchHeel/HeelVal/Heelval, searchTagID, CatID, PageTag (category), PageSetID, luckyBag; in the page set's or lucky
     * bag's order, or by orderby: 1 newest, 2 price up, 3 price down. Coin-store products are left out.
     */
    static List<JSONObject> products(Shop shop, ShopServer.Req r) throws Exception {
        // An empty keyword matches every product, since every string contains "".
        String q = r.p("searchName").trim().toLowerCase();
        Set<String> heels = set(r, "searchHeel", "HeelVal", "Heelval"), tags = set(r, "searchTagID"), cats = set(r, "CatID"),
                shoes = set(r, "PageTag");
        JSONObject ps = shop.find("pageSets", "id", r.p("PageSetID")), bag = shop.find("luckyBags", "id", r.p("luckyBag"));
        // A page set's order wins over a lucky bag's when both are named. Without either, only is
        // null and no product is held to a list.
        JSONArray order = ps != null ? ps.optJSONArray("products") : bag != null ? bag.optJSONArray("products") : null;
        List<String> only = order == null ? null : new ArrayList<>();
        for (int i = 0; order != null && i < order.length(); i++)
            only.add(order.optString(i));
        List<JSONObject> products = new ArrayList<>();
        JSONArray all = shop.arr("products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            String tagNames = "";
            for (int t = 0; t < p.getJSONArray("tags").length(); t++)
                tagNames += " " + shop.name("tags", p.getJSONArray("tags").optString(t));
            // A product is kept only if it passes every test. It must have no exchange_point and,
            // when a page set or bag order applies, be in it. Its lowercased title, category name
            // and tag names, joined with spaces, must contain q. The heel, category, PageTag and
            // tag filters must also match. For example, title "Mary Jane" in "Flats" gives "mary
            // jane flats", which matches "jane flats".
            if (p.has("exchange_point") || (only != null && !only.contains(p.optString("id")))
                    || !(p.optString("title") + " " + shop.name("categories", p.optString("cat")) + tagNames).toLowerCase().contains(q)
                    || (!heels.isEmpty() && !heels.contains(p.optString("heel"))) || (!cats.isEmpty() && !cats.contains(p.optString("cat")))
                    || (!shoes.isEmpty() && !shoes.contains(p.optString("cat")))
                    || (!tags.isEmpty() && !anyIn(p.getJSONArray("tags"), tags)))
                continue;
            products.add(p);
        }
        // The page set's or bag's own order is used only when orderby is empty; an orderby
        // re-sorts the list below.
        if (only != null && "".equals(r.p("orderby")))
            products.sort((a, b) -> only.indexOf(a.optString("id")) - only.indexOf(b.optString("id")));
        int ob = Shop.parse(r.p("orderby"), 0);
        // For newest, ids are compared as strings, in descending order.
        if (ob == 1)
            products.sort((a, b) -> b.optString("id").compareTo(a.optString("id")));
        else if (ob == 2 || ob == 3)
            products.sort((a, b) -> (ob == 2 ? 1 : -1) * Double.compare(a.optDouble("show_price"), b.optDouble("show_price")));
        return products;
    }

    /** The colours of products() in stock in one of searchSize and named in searchColor, one page (p) of them. */
    static JSONObject list(Shop shop, ShopServer.Req r, String name, String luckyImg) throws Exception {
        // Size and colour are filtered here, per colour, rather than in products(). A colour
        // passes if it is in stock in any listed size: searchSize "36,37" with stock {36:0, 37:2}
        // passes.
        Set<String> sizes = set(r, "searchSize"), colors = set(r, "searchColor");
        List<JSONObject> products = products(shop, r);
        JSONArray items = new JSONArray();
        Set<String> tagIds = new LinkedHashSet<>();
        // bottomColor is true when the member's wish list holds the colour's detail value; a
        // guest's items always get false.
        JSONArray wish = r.member == null ? new JSONArray() : r.member.getJSONArray("wish");
        for (JSONObject p : products)
            for (int c = 0; c < p.getJSONArray("colors").length(); c++) {
                JSONObject col = p.getJSONArray("colors").getJSONObject(c);
                boolean inStock = sizes.isEmpty();
                for (String s : sizes)
                    inStock |= col.getJSONObject("stock").optInt(s) > 0;
                if (!inStock || (!colors.isEmpty() && !colors.contains(col.optString("name"))))
                    continue;
                String id = p.optString("id") + "_" + col.optString("id");
                items.put(js("pid", p.optString("id"), "colorId", col.optString("id"), "title", p.optString("title"),
                        "price", p.optString("show_price"), "front_cover_image", shop.img(r.base, "cover", id),
                        "bottomColor", anyIn(wish, Set.of(col.optString("detail")))));
                // TagData gathers the tags of every matching item across all pages, not only the
                // page sent.
                for (int t = 0; t < p.getJSONArray("tags").length(); t++)
                    tagIds.add(p.getJSONArray("tags").optString(t));
            }
        JSONArray tagData = new JSONArray();
        for (String t : tagIds)
            tagData.put(js("text", shop.name("tags", t), "fullLink", r.base + "/product/aitag/" + enc(shop.name("tags", t)) + "/"));
        // A missing p counts as page 1, and 0 or below is clamped to the first page; p=3 starts at
        // item 12.
        int from = Math.max(0, Shop.parse(r.p("p"), 1) - 1) * PAGE;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(items.length(), from + PAGE); i++)
            page.put(items.get(i));
        // With 13 items and p=2, from is 6 and 12 < 13, so NextUrl asks for p=3; on the last page
        // the value is null.
        return js("s", 1, "type", 1, "PagersetName", name, "LuckyBagImg", luckyImg, "TagData", tagData, "Data", page,
                "NextUrl", from + PAGE < items.length() ? next(r, "p", from / PAGE + 2) : null);
    }

    /** This request's absolute URL with one parameter set (the next page of a list). */
    static String next(ShopServer.Req r, String key, int value) {
        // Rebuilds the query from r.sent, leaving out key, then appends key=value last, so the
        // page number is never sent twice.
        StringBuilder sb = new StringBuilder(r.base + r.path + "?");
        for (Map.Entry<String, String> e : r.sent.entrySet())
            if (!e.getKey().equals(key))
                sb.append(enc(e.getKey())).append('=').append(enc(e.getValue())).append('&');
        return sb.append(key).append('=').append(value).toString();
    }

    static String enc(String s) {
        // URLEncoder writes a space as '+', which becomes %20, so "high heel" gives "high%20heel".
        // A literal '+' is already encoded as %2B, so the replace doesn't touch it.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * True when any element of the array, read as a string, is in s. An empty array gives false.
     */
    static boolean anyIn(JSONArray a, Set<String> s) {
        for (int i = 0; i < a.length(); i++)
            if (s.contains(a.optString(i)))
                return true;
        return false;
    }
}
