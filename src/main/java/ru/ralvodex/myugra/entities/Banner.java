/*
 * Builds a display banner from one JSON object. org.json's opt methods give "" for a missing
 * string key and 0 for a missing int key. The image is parsed only when an "image" object is
 * present. Accessors expose the card id, web link, image, title and subtitle.
 */
package ru.ralvodex.myugra.entities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralvodex.myugra.entities.parser.JsonCatalogParser;

public class Banner {
    private ImageDescriptor img;
    private String title;
    private String id;
    private Date createdAt;
    private String key;
    private String city;
    private String category;
    private String subcategory;
    private String subtitle;
    private int _v;
    private int order;
    private String weblink;
    private String card;

    public Banner(JSONObject jsonObject) {
        this.id = jsonObject.optString("_id");
        this.createdAt = JsonCatalogParser.optDate(jsonObject, "createdAt");
        this.key = jsonObject.optString("key");
        this.city = jsonObject.optString("city");
        this.category = jsonObject.optString("category");
        this.subcategory = jsonObject.optString("subcategory");
        this.title = jsonObject.optString("title");
        this.subtitle = jsonObject.optString("subtitle");
        this._v = jsonObject.optInt("_v");
        JSONObject imgObj = jsonObject.optJSONObject("image");
        if (imgObj != null) {
            // A JSONException here is printed and not rethrown. A bad image therefore leaves img
            // null while the rest of the banner is still built.
            try {
                img = JsonCatalogParser.parseImageDescriptorFromJsonObject(imgObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.order = jsonObject.optInt("order");
        this.subtitle = jsonObject.optString("subtitle");

        this.weblink = jsonObject.optString("weblink");
        this.card = jsonObject.optString("card");
    }

    /**
     * Falls back to "" so callers can test for emptiness without a null check.
     */
    public String getCardId() {
        return card == null ? "" : card;
    }

    public String getWebLink() {
        String result = "";
        if (weblink != null) {
            result = weblink;
        }

        return result;
    }

    public ImageDescriptor getImg() {
        return img;
    }

    @Override
    public String toString() {
        return "id=" + id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subtitle;
    }
}
