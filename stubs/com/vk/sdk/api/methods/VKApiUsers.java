/* Stand-in for the VK SDK's VKApiUsers: the users.get request. */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKUsersArray;

public class VKApiUsers extends VKApiBase {

    public VKRequest get(VKParameters parameters) {
        return prepareRequest("get", parameters, VKRequest.HttpMethod.GET, VKUsersArray.class);
    }
}
