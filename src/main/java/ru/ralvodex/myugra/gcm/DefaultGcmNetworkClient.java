/*
 * Builds the server URLs that add or remove this device's push registration id, and returns the
 * server's raw response text. Each method puts the id into the URL path with String.format and
 * adds the access token as a "token" query parameter through URLBuilder. The request then goes
 * through the inherited getStringResponseFromUrl, which raises the declared network exceptions.
 */
package ru.ralvodex.myugra.gcm;

import android.content.Context;

import java.net.URL;
import java.util.Locale;

import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultGcmNetworkClient extends AbsNetworkClient implements IGcmNetworkClient {

    private static final String GCM_PAGE_FORMAT = "http://203.0.113.10/api/v1/user/push/android/add/%s";
    private static final String REMOVE_TOKE = "http://203.0.113.10/api/v1/user/push/android/remove/%s";
    public DefaultGcmNetworkClient(Context context) {
        super(context);
    }

    @Override
    public String sendRegistrationId(String registrationId, String accessToken) throws NetworkUnavailableException, LowConnectionException {
        URLBuilder builder = new URLBuilder();
        // Locale.US keeps formatting independent of the device locale; the id replaces the single
        // %s in the path.
        String gcmPageUrl = String.format(Locale.US, GCM_PAGE_FORMAT, registrationId);
        builder.setPage(gcmPageUrl);
        builder.appendGetKeyValuePair("token", accessToken);
        URL url = builder.createURL();

        // The body is returned unparsed; DefaultGcmManager reads the server code from it.
        return getStringResponseFromUrl(url);
    }

    @Override
    public String sendRemoveToken(String registrationId, String accessToken) throws NetworkUnavailableException, LowConnectionException {
        URLBuilder builder = new URLBuilder();
        // Same shape as the add request, but with the remove path.
        String gcmPageUrl = String.format(Locale.US, REMOVE_TOKE, registrationId);
        builder.setPage(gcmPageUrl);
        builder.appendGetKeyValuePair("token", accessToken);
        URL url = builder.createURL();

        return getStringResponseFromUrl(url);
    }
}
