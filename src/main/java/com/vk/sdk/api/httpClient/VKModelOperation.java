/*
 * Extends a JSON HTTP operation so that, once the base post-processing succeeds, the response JSON
 * goes to a parser and the resulting object is stored in parsedModel. The parser is fixed at
 * construction, either built from a model class or supplied directly.
 */
package com.vk.sdk.api.httpClient;

import com.vk.sdk.api.VKDefaultParser;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.model.VKApiModel;

import android.util.Log;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * A class responsible for binding alternative parser to execution process.
 */
public class VKModelOperation extends VKJsonOperation {

    /**
     * Parser to process reponse
     */
    protected final VKParser mParser;
    /**
     * Result of parse executing
     */
    public Object parsedModel;

    public VKModelOperation(HttpUriRequest request, Class<? extends VKApiModel> modelClass) {
        super(request);
        mParser = new VKDefaultParser(modelClass);
    }

    public VKModelOperation(HttpUriRequest request, VKParser defaultParser) {
        super(request);
        mParser = defaultParser;
    }

    @Override
    public boolean postExecution() {
        // Parsing runs only when the base step succeeded and a parser exists; otherwise, or if
        // parsing throws, false is returned and parsedModel is left unchanged.
        if (super.postExecution() && mParser != null) {
            try {
                JSONObject response = getResponseJson();
                parsedModel = mParser.createModel(response);
                return true;
            } catch (Exception e) {
                Log.e("VKModelOperation", "Failed to parse response into model", e);
            }
        }
        return false;
    }
}
