/* Stand-in for the VK SDK's VKError: an error handed to VKSdkListener. The stand-in sign-in
 * never fails, so it carries nothing. */
package com.vk.sdk.api;

public class VKError {
}
