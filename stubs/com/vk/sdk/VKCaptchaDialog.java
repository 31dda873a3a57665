/* Stand-in for the VK SDK's VKCaptchaDialog: the stand-in never raises a captcha error, so there
 * is no captcha to show. */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    public VKCaptchaDialog(VKError captchaError) {
    }

    public void show() {
    }
}
