/*
 * Builds the search URL for a source and runs the request through the inherited network client,
 * returning the raw response text for the manager to parse. A static table picks the endpoint for
 * each source. The query and the access token are added as GET parameters.
 */
package ru.ralvodex.myugra.search;

import android.content.Context;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultSearchNetworkClient extends AbsNetworkClient implements
        ISearchNetworkClient {

    private static final String PARAM_QUERY = "q";

    private static final String SEARCH_PAGE = "http://203.0.113.1/api/v1/search";

    private static final String SEARCH_PUBLICATIONS_NEWS_PAGE = SEARCH_PAGE
            + "/publications/news";
    private static final String SEARCH_PUBLICATIONS_ACTION_PAGE = SEARCH_PAGE
            + "/publications/actions";
    private static final String SEARCH_PUBLICATIONS_EVENT_PAGE = SEARCH_PAGE
            + "/publications/events";
    private static final String SEARCH_PUBLICATIONS_TOURS_PAGE = SEARCH_PAGE
            + "/publications/tours";
    private static final String SEARCH_PUBLICATIONS_ETHNICS_PAGE = SEARCH_PAGE
            + "/publications/ethnics";
    private static final String SEARCH_MAGAZINES_PAGE = SEARCH_PAGE + "/magazines";
    private static final String SEARCH_PHOTOREPORTS_PAGE = SEARCH_PAGE + "/photoreports";


    /**
     * CATALOG and COMMON share the base search endpoint; REALTY has no entry, so a lookup for it
     * yields null.
     */
    private static final Map<ISearchManager.SearchSource, String> sSourcesToPages;
    static {
        sSourcesToPages = new HashMap<ISearchManager.SearchSource, String>();
        sSourcesToPages.put(ISearchManager.SearchSource.CATALOG, SEARCH_PAGE);
        sSourcesToPages.put(ISearchManager.SearchSource.COMMON, SEARCH_PAGE);
        sSourcesToPages.put(ISearchManager.SearchSource.NEWS, SEARCH_PUBLICATIONS_NEWS_PAGE);
        sSourcesToPages.put(ISearchManager.SearchSource.ACTIONS, SEARCH_PUBLICATIONS_ACTION_PAGE);
        sSourcesToPages.put(ISearchManager.SearchSource.EVENTS, SEARCH_PUBLICATIONS_EVENT_PAGE);
        sSourcesToPages.put(ISearchManager.SearchSource.TOURS, SEARCH_PUBLICATIONS_TOURS_PAGE);
        sSourcesToPages.put(ISearchManager.SearchSource.ETHNICS, SEARCH_PUBLICATIONS_ETHNICS_PAGE);
        sSourcesToPages.put(ISearchManager.SearchSource.MAGAZINES, SEARCH_MAGAZINES_PAGE);
        sSourcesToPages.put(ISearchManager.SearchSource.PHOTOREPORTS, SEARCH_PHOTOREPORTS_PAGE);
    }


    public DefaultSearchNetworkClient(Context context) {
        super(context);
    }


    @Override
    public String retrieveSearchResultResponse(ISearchManager.SearchSource source, String searchQuery, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        final String page = sSourcesToPages.get(source);
        urlBuilder.setPage(page);
        // The query goes through AppUtils.encodeUrlString before it is appended, while the token
        // is passed as given.
        urlBuilder.appendGetKeyValuePair(PARAM_QUERY, AppUtils.encodeUrlString(searchQuery));
        urlBuilder.appendGetKeyValuePair("token", accessToken);

        URL url = urlBuilder.createURL();
        // Cleared right after createURL; the returned URL is what the request uses.
        urlBuilder.clear();

        // the full url carries the access token, so only the page is logged
        Debug.logMessage("ugra_", "search url=" + page);

        // Network unavailability and low-connection failures propagate as exceptions; the returned
        // string goes unchanged to the parser in DefaultSearchManager.
        return getStringResponseFromUrl(url);
    }

}
