/*
 * One product-colour entry of a list. FromJSON reads it and toJSONObject writes it back under the
 * same keys. identify itself is not written; it is rebuilt from pid and colorId on every read.
 */
package com.welnerix.obj;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** One product colour in a list: {"pid","colorId","title","price","front_cover_image","bottomColor"}. */
public class PageSetListItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** "pid_colorId" */
    public String identify;
    public String pid = "";
    public String colorId = "";
    public String title = "";
    public String price = "";
    public String img = "";
    /** Liked: on the member's wish list. */
    public boolean bottomColor;

    public PageSetListItem(String identify) {
        this.identify = identify;
    }

    /**
     * pid and colorId are required and getString throws without them; the other fields fall back
     * to "" or false.
     */
    public void FromJSON(JSONObject json) throws JSONException {
        pid = json.getString("pid");
        colorId = json.getString("colorId");
        title = json.optString("title");
        price = json.optString("price");
        img = json.optString("front_cover_image");
        bottomColor = json.optBoolean("bottomColor");
        // For example, pid "108" and colorId "9" give "108_9".
        identify = pid + "_" + colorId;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // img goes out under "front_cover_image", the key FromJSON reads it from, so a written
            // item reads back unchanged apart from identify.
            json.put("pid", pid).put("colorId", colorId).put("title", title).put("price", price)
                    .put("front_cover_image", img).put("bottomColor", bottomColor);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
