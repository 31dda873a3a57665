/* Stand-in for the VK SDK's VKAccessToken: the signed-in user's id and token string. */
package com.vk.sdk;

public class VKAccessToken {

    public final String accessToken;
    public final String userId;

    public VKAccessToken(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }
}
