/*
 * Network calls that add or remove an entity, given by id and type string, in the server-side
 * favorites under an auth token; each may throw a network exception.
 */
package ru.ralvodex.myugra.favorite;

import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IFavoritesNetworkClient {
    String addEntityToFavorites(String entityId, String type, String authToken)
            throws NetworkUnavailableException, LowConnectionException;
    String removeEntityToFavorites(String entityId, String type, String authToken)
            throws NetworkUnavailableException, LowConnectionException;
}
