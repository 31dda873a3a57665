/*
 * Sends favorite add and remove requests to the server and returns the raw response text for the
 * caller to parse. It fills a path template with the entity type and id and adds the access token
 * as a query parameter. Network failures surface as the two checked exceptions these methods
 * declare.
 */
package ru.ralvodex.myugra.favorite;

import android.content.Context;

import java.net.URL;
import java.util.Locale;

import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultFavoritesNetworkClient extends AbsNetworkClient
        implements IFavoritesNetworkClient {

    private static final String ADD_PAGE = "http://203.0.113.10/api/v1/user/fav/add/%s/%s";
    private static final String REMOVE_PAGE = "http://203.0.113.10/api/v1/user/fav/remove/%s/%s";

    public DefaultFavoritesNetworkClient(Context context) {
        super(context);
    }

    @Override
    public String addEntityToFavorites(String entityId, String entityType, String accessToken)
            throws NetworkUnavailableException, LowConnectionException{
        return sendOperation(ADD_PAGE, entityId, entityType, accessToken);
    }

    @Override
    public String removeEntityToFavorites(String entityId, String entityType, String accessToken)
            throws NetworkUnavailableException, LowConnectionException{
        return sendOperation(REMOVE_PAGE, entityId, entityType, accessToken);
    }

    private static String sendOperation(String pageFormat, String entityId, String entityType, String accessToken)
            throws NetworkUnavailableException, LowConnectionException{

        URLBuilder urlBuilder = new URLBuilder();

        // The type fills the first slot and the id fills the second, so entityType "card" with
        // entityId "42" gives a path ending in /add/card/42 from ADD_PAGE.
        String page = String.format(Locale.US, pageFormat, entityType, entityId);
        urlBuilder.setPage(page);
        urlBuilder.appendGetKeyValuePair("token", accessToken);

        URL url = urlBuilder.createURL();

        return getStringResponseFromUrl(url);
    }

}
