/* Stand-in for the VK SDK's VKParser: turns a response JSON into a model object. */
package com.vk.sdk.api;

import org.json.JSONObject;

public abstract class VKParser {

    public abstract Object createModel(JSONObject object) throws Exception;
}
