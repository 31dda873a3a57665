/* Stand-in for the VK SDK's VKSdk: sign-in is local, with no VK screen and no network. authorize
 * signs in the device's VK account (a generated user unless setAccount chose one) and, on the
 * main thread, hands the listener a new token for it. Requests answer from that account. */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.model.VKApiUserFull;

import java.util.Random;
import java.util.UUID;

public class VKSdk {

    private static VKSdkListener sListener;
    private static String sAppId;
    private static volatile VKAccessToken sAccessToken;
    private static VKApiUserFull sAccount;

    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
        sAppId = appId;
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        final VKApiUserFull account = getAccount();
        final VKAccessToken token = new VKAccessToken(String.valueOf(account.id),
                UUID.randomUUID().toString().replace("-", ""));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sAccessToken = token;
                if (sListener != null) {
                    sListener.onReceiveNewToken(token);
                }
            }
        });
    }

    /**
     * Null until authorize has completed.
     */
    public static VKAccessToken getAccessToken() {
        return sAccessToken;
    }

    /**
     * The VK user who signs in on this device.
     */
    public static synchronized VKApiUserFull getAccount() {
        if (sAccount == null) {
            VKApiUserFull account = new VKApiUserFull();
            account.id = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
            account.first_name = "VK";
            account.last_name = "User " + account.id;
            account.photo_max_orig = "https://vk.com/images/camera_400.png";
            sAccount = account;
        }
        return sAccount;
    }

    /**
     * Chooses the VK user for the next sign-in (what a person would enter on VK's sign-in screen).
     */
    public static synchronized void setAccount(VKApiUserFull account) {
        sAccount = account;
    }
}
