/* Stand-in for the VK SDK's VKApiBase: builds requests of one VK API method group, named after the
 * subclass (VKApiUsers: "users", VKApiVideo: "video"). */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKApiModel;

public abstract class VKApiBase {

    protected VKRequest prepareRequest(String methodName, VKParameters parameters,
                                       VKRequest.HttpMethod httpMethod,
                                       Class<? extends VKApiModel> modelClass) {
        return new VKRequest(getMethodsGroup() + "." + methodName, parameters, httpMethod, modelClass);
    }

    private String getMethodsGroup() {
        String group = getClass().getSimpleName().substring("VKApi".length());
        return Character.toLowerCase(group.charAt(0)) + group.substring(1);
    }
}
