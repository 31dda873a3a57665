/* Stand-in for the VK SDK's VKApiCity: a city as VK names it. */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiCity extends VKApiModel {

    public int id;
    public String title;

    @Override
    public VKApiCity parse(JSONObject object) {
        id = object.optInt("id");
        title = object.optString("title", null);
        return this;
    }
}
