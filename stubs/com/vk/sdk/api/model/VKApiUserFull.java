/* Stand-in for the VK SDK's VKApiUserFull: the VK user fields the app reads. Sex is 1 for female,
 * 2 for male, 0 when not given. */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUserFull extends VKApiModel {

    public int id;
    public String first_name;
    public String last_name;
    public String photo_max_orig;
    public String bdate;
    public VKApiCity city;
    public int sex;

    @Override
    public VKApiUserFull parse(JSONObject object) {
        id = object.optInt("id");
        first_name = object.optString("first_name", null);
        last_name = object.optString("last_name", null);
        photo_max_orig = object.optString("photo_max_orig", null);
        bdate = object.optString("bdate", null);
        JSONObject cityObject = object.optJSONObject("city");
        city = cityObject == null ? null : new VKApiCity().parse(cityObject);
        sex = object.optInt("sex");
        return this;
    }
}
