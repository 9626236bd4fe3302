/*
 * Holds one product list and loads it on background threads. Reload fetches the base URL, adding
 * the fast-cart ids once they are set, and Next fetches the stored NextUrl. Both parse items off
 * the main thread, then post a Runnable to the handler's thread. That Runnable swaps in ITEMS, the
 * tag lists and NextUrl, and only then sends the result message, so the handler always sees
 * updated fields. NextUrl starts empty, so Next does nothing until a Reload has supplied a next
 * page.
 */
package com.welnerix.obj;

import android.os.Handler;
import android.os.Message;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One product list (pageset, category, heel, luckybag, search or AI tag) and its loader. The answer
 * is {"s", "type", "PagersetName", "NextUrl", "LuckyBagImg", "TagData":[{"text","fullLink"}],
 * "Data":[items]}, with "Url" for type 2 and "Html" for other types; "s" -1 means login needed.
 */
public class PageSetListContent implements Serializable {
    private static final long serialVersionUID = 1L;

    public final List<PageSetListItem> ITEMS = new ArrayList<>();
    public final List<String> AiTag_title = new ArrayList<>();
    public final List<String> AiTag_link = new ArrayList<>();
    public String PagersetName;
    public String Base_PagersetUrl;
    public String LuckyBagImg = "";
    public String NextUrl = "";
    /** Labels of the search that made this list, set by its creator (the filter screen). */
    public String searchName, searchColorText, searchHeelText, searchSizeText, searchShoesText,
            searchOrderText, searchV2TagID, searchV2TagIDText;
    /** The product and colour the fast-cart popup returned, sent with the next Reload. */
    int FastCartProductID = -1, FastCartColorID = -1;

    public PageSetListContent(String title, String url) {
        PagersetName = title;
        Base_PagersetUrl = url;
    }

    /**
     * Only stores the ids; they take effect on the next Reload, and a product id of 0 or below
     * means they are not sent.
     */
    public void addFastCartBottomItem(int ProductID, int ColorID) {
        FastCartProductID = ProductID;
        FastCartColorID = ColorID;
    }

    /** Loads page 1 again; answers 200 (arg2 = type), 210 or 404. */
    public void Reload(final Handler h) {
        new Thread() {
            @Override
            public void run() {
                try {
                    OkHttp ok = new OkHttp(null, Base_PagersetUrl);
                    ok.SetGet();
                    // Only the product id is checked, so the colour id goes out even when it is
                    // still -1.
                    if (FastCartProductID > 0) {
                        ok.SetParadata("FastCartProductID", FastCartProductID);
                        ok.SetParadata("FastCartColorID", FastCartColorID);
                    }
                    final JSONObject json = new JSONObject(ok.getResponseString("UTF-8"));
                    final Message msg = new Message();
                    // getInt throws when "s" is missing or not a number; the catch then answers
                    // 404.
                    final int s = json.getInt("s");
                    // Status mapping, for example: s = -1 gives 210 (login needed), s = 0 or 2
                    // gives 404, and s = 1 gives 200.
                    if (s == -1) {
                        msg.what = 210;
                    } else if (s != 1) {
                        msg.what = 404;
                    } else {
                        msg.what = 200;
                        // A missing type counts as 1. Type 2 carries a URL in msg.obj and every
                        // other type carries the Html string.
                        msg.arg2 = json.optInt("type", 1);
                        msg.obj = msg.arg2 == 2 ? json.optString("Url") : json.optString("Html");
                    }
                    // Items are parsed for every status, so a malformed "Data" array turns even a
                    // 210 answer into 404 through the catch.
                    final List<PageSetListItem> items = parseItems(json);
                    // The list is shown by the adapter, so it changes on the main thread only.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // On 210 or 404 the previous items, tags and NextUrl are kept as they
                            // were.
                            if (s == 1) {
                                ITEMS.clear();
                                ITEMS.addAll(items);
                                AiTag_title.clear();
                                AiTag_link.clear();
                                JSONArray tags = RareFunction.getJsonArray(json, "TagData");
                                // A missing TagData leaves both tag lists empty; titles and links
                                // stay paired by index.
                                for (int i = 0; tags != null && i < tags.length(); i++) {
                                    AiTag_title.add(tags.optJSONObject(i).optString("text"));
                                    AiTag_link.add(tags.optJSONObject(i).optString("fullLink"));
                                }
                                // The current title is passed as the fallback, so an answer
                                // without PagersetName keeps it.
                                PagersetName = RareFunction.getJsonString(json, "PagersetName", PagersetName);
                                LuckyBagImg = RareFunction.getJsonString(json, "LuckyBagImg");
                                // An answer without NextUrl leaves it empty, which makes later
                                // Next calls return at once.
                                NextUrl = RareFunction.getJsonString(json, "NextUrl");
                            }
                            // Sent from inside the posted Runnable, after the fields above are
                            // updated, on the handler's own thread.
                            h.sendMessage(msg);
                        }
                    });
                } catch (Exception e) {
                    // Network, parse and JSON errors all end here; the list is not touched and the
                    // handler gets 404.
                    Error_log.ErrProcess(e);
                    h.sendEmptyMessage(404);
                }
            }
        }.start();
    }

    /** Appends the next page and answers 2001, or 404; does nothing when there is no next page. */
    public void Next(final Handler h) {
        // NextUrl is read once before the thread starts, so the request uses the page known at the
        // moment of the call; with no next page the handler gets no message at all.
        final String url = NextUrl;
        if (url == null || url.isEmpty())
            return;
        new Thread() {
            @Override
            public void run() {
                try {
                    OkHttp ok = new OkHttp(null, url);
                    ok.SetGet();
                    final JSONObject json = new JSONObject(ok.getResponseString("UTF-8"));
                    // Unlike Reload, every status other than 1, including -1, becomes 404 here.
                    if (json.getInt("s") != 1)
                        throw new Exception("s=" + json.getInt("s"));
                    final List<PageSetListItem> items = parseItems(json);
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // Appends to ITEMS rather than replacing it, then advances NextUrl so
                            // the following Next fetches the page after this one.
                            ITEMS.addAll(items);
                            NextUrl = RareFunction.getJsonString(json, "NextUrl");
                            h.sendEmptyMessage(2001);
                        }
                    });
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                    h.sendEmptyMessage(404);
                }
            }
        }.start();
    }

    /**
     * A missing "Data" yields an empty list. Each element must be an object with "pid" and
     * "colorId", or the JSONException aborts the whole page.
     */
    static List<PageSetListItem> parseItems(JSONObject json) throws org.json.JSONException {
        List<PageSetListItem> items = new ArrayList<>();
        JSONArray data = RareFunction.getJsonArray(json, "Data");
        for (int i = 0; data != null && i < data.length(); i++) {
            // The empty identify is replaced by FromJSON once pid and colorId are read.
            PageSetListItem item = new PageSetListItem("");
            item.FromJSON(data.getJSONObject(i));
            items.add(item);
        }
        return items;
    }
}
