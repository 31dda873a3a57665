/* Stand-in for the VK SDK's VKRequest: one VK API method call with its parameters; getOperation
 * gives the operation that performs it (see VKJsonOperation) and parses into the model class. */
package com.vk.sdk.api;

import android.net.Uri;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.httpClient.VKModelOperation;
import com.vk.sdk.api.model.VKApiModel;

import org.apache.http.client.methods.HttpGet;

import java.util.Map;

public class VKRequest {

    private static final String API_URL = "https://api.vk.com/method/";

    /**
     * Operations are always sent as GET.
     */
    public enum HttpMethod {
        GET
    }

    private final String mMethodName;
    private final VKParameters mParameters;
    private Class<? extends VKApiModel> mModelClass;

    public VKRequest(String methodName, VKParameters parameters, HttpMethod httpMethod,
                     Class<? extends VKApiModel> modelClass) {
        mMethodName = methodName;
        mParameters = parameters == null ? new VKParameters() : parameters;
        mModelClass = modelClass;
    }

    public void setModelClass(Class<? extends VKApiModel> modelClass) {
        mModelClass = modelClass;
    }

    /**
     * A new operation for the method, its parameters and the current access token.
     */
    public VKModelOperation getOperation() {
        Uri.Builder uri = Uri.parse(API_URL + mMethodName).buildUpon();
        for (Map.Entry<String, Object> parameter : mParameters.entrySet()) {
            uri.appendQueryParameter(parameter.getKey(), String.valueOf(parameter.getValue()));
        }
        VKAccessToken token = VKSdk.getAccessToken();
        if (token != null) {
            uri.appendQueryParameter("access_token", token.accessToken);
        }
        return new VKModelOperation(new HttpGet(uri.build().toString()), mModelClass);
    }
}
