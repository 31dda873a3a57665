/* Stand-in for the VK SDK's VKVideoArray: the video count of a video.get response. The app never
 * reads videos, so single videos are not modelled. */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKVideoArray extends VKApiModel {

    public int count;

    @Override
    public VKVideoArray parse(JSONObject object) {
        JSONObject response = object.optJSONObject("response");
        count = response == null ? 0 : response.optInt("count");
        return this;
    }
}
