/* Stand-in for the VK SDK's VKUIHelper: the stand-in sign-in opens no activity, so there is no
 * activity state or result to follow and these calls do nothing. */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
