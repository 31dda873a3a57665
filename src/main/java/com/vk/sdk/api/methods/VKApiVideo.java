/*
 * Builds GET requests for two video methods, each passing the caller's parameters to
 * prepareRequest with VKVideoArray as the response model class.
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKVideoArray;

public class VKApiVideo extends VKApiBase {

    public VKRequest getUserVideos(VKParameters parameters) {
        return prepareRequest("getUserVideos", parameters, VKRequest.HttpMethod.GET, VKVideoArray.class);
    }

    public VKRequest get(VKParameters parameters) {
        return prepareRequest("get", parameters, VKRequest.HttpMethod.GET, VKVideoArray.class);
    }
}
