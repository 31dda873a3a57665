/*
 * Builds the global-settings request URL with the access token appended as the "token" query
 * parameter. The response body is returned as a string through the base class.
 */
package ru.ralvodex.myugra.settingsglobal;

import android.content.Context;

import java.net.URL;

import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.URLBuilder;

public class DefaultGlobalSettingsNetworkClient extends AbsNetworkClient implements IGlobalSettingsNetworkClient {
    private static final String GET_GLOBAL_SETTINGS = "http://203.0.113.10/api/v1/global_settings";

    public DefaultGlobalSettingsNetworkClient(Context context){
        super(context);
    }

    @Override
    public String getGlobalSettings(String accessToken) throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(GET_GLOBAL_SETTINGS);
        urlBuilder.appendGetKeyValuePair("token", accessToken);
        URL url = urlBuilder.createURL();
        // Connectivity exceptions from the base class propagate unchanged;
        // DefaultGlobalSettingsManager turns them into client codes.
        return getStringResponseFromUrl(url);
    }
}
