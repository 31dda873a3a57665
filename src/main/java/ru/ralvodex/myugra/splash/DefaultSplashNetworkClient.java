/*
 * Requests the splash banner descriptor from a fixed endpoint without query parameters and returns
 * the response body as a string. Connectivity failures surface as the declared exceptions.
 */
package ru.ralvodex.myugra.splash;

import android.content.Context;

import java.net.URL;

import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultSplashNetworkClient extends AbsNetworkClient implements ISplashNetworkClient {
    private static final String GET_SPLASH_IMAGE_DESCRIPTOR_PAGE =
            "http://203.0.113.10/api/v1/banner";

    public DefaultSplashNetworkClient(Context context) {
        super(context);
    }

    @Override
    public String getSplashImageDescriptor() throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(GET_SPLASH_IMAGE_DESCRIPTOR_PAGE);
        // No token or other parameters are added; the page address alone forms the URL.
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }
}
