/* Stand-in for the VK SDK's VKApiModel: a model filled from a VK API JSON object. */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public abstract class VKApiModel {

    public abstract VKApiModel parse(JSONObject object);
}
