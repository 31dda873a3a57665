/*
 * Contract for fetching raw search response text for a source, query and access token, failing
 * with network exceptions.
 */
package ru.ralvodex.myugra.search;

import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface ISearchNetworkClient {

    public String retrieveSearchResultResponse(ISearchManager.SearchSource source, String searchQuery, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

}
