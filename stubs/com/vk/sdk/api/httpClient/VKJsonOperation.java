/* Stand-in for the VK SDK's VKJsonOperation: nothing is sent. start() answers the request on the
 * calling thread from the local VK account (VKSdk.getAccount): users.get, with the current access
 * token, gives that user with id, names and the requested fields; anything else gives a VK error
 * object. postExecution is true for an answer without an error. */
package com.vk.sdk.api.httpClient;

import android.net.Uri;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class VKJsonOperation {

    private final HttpUriRequest mRequest;
    private JSONObject mResponseJson;

    public VKJsonOperation(HttpUriRequest request) {
        mRequest = request;
    }

    /**
     * Returns once the answer is in and postExecution has run.
     */
    public void start() {
        try {
            mResponseJson = answer(Uri.parse(mRequest.getURI().toString()));
        } catch (JSONException e) {
            mResponseJson = null;
        }
        postExecution();
    }

    public boolean postExecution() {
        return mResponseJson != null && !mResponseJson.has("error");
    }

    public JSONObject getResponseJson() {
        return mResponseJson;
    }

    private static JSONObject answer(Uri uri) throws JSONException {
        VKAccessToken token = VKSdk.getAccessToken();
        VKApiUserFull account = VKSdk.getAccount();
        if (token == null || !token.accessToken.equals(uri.getQueryParameter("access_token"))
                || !token.userId.equals(String.valueOf(account.id))) {
            return error(5, "User authorization failed");
        }
        if (!"users.get".equals(uri.getLastPathSegment())) {
            return error(3, "Unknown method passed");
        }
        String fieldsParameter = uri.getQueryParameter("fields");
        List<String> fields = Arrays.asList(fieldsParameter == null ? new String[0] : fieldsParameter.split(","));

        JSONObject user = new JSONObject();
        user.put("id", account.id);
        user.putOpt("first_name", account.first_name);
        user.putOpt("last_name", account.last_name);
        if (fields.contains("photo_max_orig")) {
            user.putOpt("photo_max_orig", account.photo_max_orig);
        }
        if (fields.contains("bdate")) {
            user.putOpt("bdate", account.bdate);
        }
        if (fields.contains("sex") && account.sex != 0) {
            user.put("sex", account.sex);
        }
        if (fields.contains("city") && account.city != null) {
            user.put("city", new JSONObject().put("id", account.city.id).putOpt("title", account.city.title));
        }
        return new JSONObject().put("response", new JSONArray().put(user));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error",
                new JSONObject().put("error_code", code).put("error_msg", message));
    }
}
