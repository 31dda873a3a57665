/* Stand-in for the VK SDK's VKDefaultParser: makes a new model of the given class and lets it
 * parse the response. */
package com.vk.sdk.api;

import com.vk.sdk.api.model.VKApiModel;

import org.json.JSONObject;

public class VKDefaultParser extends VKParser {

    private final Class<? extends VKApiModel> mModelClass;

    public VKDefaultParser(Class<? extends VKApiModel> modelClass) {
        mModelClass = modelClass;
    }

    @Override
    public Object createModel(JSONObject object) throws Exception {
        VKApiModel model = mModelClass.newInstance();
        model.parse(object);
        return model;
    }
}
