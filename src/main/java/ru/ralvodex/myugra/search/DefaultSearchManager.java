/*
 * Runs local suggestion and search queries over the current city's cached catalog and publication
 * lists, network searches through the search client and parser, and realty filtering through the
 * realty manager. Each public request runs on the calling thread. The text-query and realty
 * suggestion requests hold one of three static locks, so requests of the same kind never overlap
 * while different kinds may. Results are not returned directly but posted as a Runnable to the
 * main looper. That Runnable hands the result to the registered client only if a client is still
 * set when it runs.
 */
package ru.ralvodex.myugra.search;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.PublicationList;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.entities.SearchCatalogResult;
import ru.ralvodex.myugra.entities.SearchNetworkResult;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.utils.AppUtils;

@SuppressLint("DefaultLocale")
public class DefaultSearchManager implements ISearchManager {

    /**
     * Static, so the locking holds across every instance of this manager and not just within one.
     */
    private static final Object[] LOCK_SUGGESTIONS = new Object[0];
    private static final Object[] LOCK_SEARCH_CATALOG = new Object[0];
    private static final Object[] LOCK_SEARCH_NETWORK = new Object[0];

    private final ICatalogManager mCatalogManager;
    private final IRealtyManager mRealtyManager;
    private final ISearchNetworkClient mNetworkClient;
    private final ICatalogParser mParser;
    private final IAccessTokenSource mAccessTokenSource;

    /**
     * Bound to the main looper, so client callbacks run on the UI thread whichever thread made the
     * request.
     */
    private final Handler mUiHandler;


    /**
     * Read inside the posted callbacks and written through set/remove; while null, finished
     * results are dropped.
     */
    private ISearchModelClient mClient;


    public DefaultSearchManager(ICatalogManager catalogManager, IRealtyManager realtyManager,
            ISearchNetworkClient networkClient,
            ICatalogParser parser,
            IAccessTokenSource accessTokenSource) {

        mCatalogManager = catalogManager;
        mRealtyManager = realtyManager;
        mNetworkClient = networkClient;
        mParser = parser;
        mAccessTokenSource = accessTokenSource;

        mUiHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void suggestionsRequest(String request, SearchSource source) {
        synchronized (LOCK_SUGGESTIONS) {
            final City city = mCatalogManager.getCurrentCity();
            List<String> suggestions = new ArrayList<String>();
            // Lower-cased here because the helpers lower-case only the source text, which makes
            // the comparison case-insensitive.
            final String query = request.toLowerCase().trim();
            // An empty query still reaches notifySuggestionsRequestFinish with an empty list,
            // unlike searchLocalRequest, which posts nothing.
            if (!AppUtils.isStringEmpty(query)) {
                if (source == SearchSource.CATALOG) {
                    suggestionsRequestCatalog(suggestions, query);
                } else if (source != SearchSource.COMMON) {
                    final List<? extends BaseEntity> cards = getEntitiesListBySource(source, city.id);
                    suggestionsRequestListBaseEntities(suggestions, cards, query);
                }
            }
            notifySuggestionsRequestFinish(suggestions);
        }
    }

    /**
     * Walks the city's own categories and then the pack's common ones, collecting words from
     * category names, subcategory names and card titles; nothing is added when either the city or
     * the pack is missing.
     */
    private void suggestionsRequestCatalog(List<String> suggestions, String query) {
        final City city = mCatalogManager.getCurrentCity();
        final CityPack cityPack = mCatalogManager.getCityPack();
        if (cityPack != null && city != null) {
            final List<Category> fullCategories = city.copyCategoriesList();
            fullCategories.addAll(cityPack.copyCommonCategories());

            for (Category category : fullCategories) {
                suggestionsRequestForString(suggestions, category.name, query);
                final List<SubCategory> subCategories = category.copySubCategoriesList();
                for (SubCategory subCategory : subCategories) {
                    suggestionsRequestForString(suggestions, subCategory.getName(), query);
                    final List<Card> cards = subCategory.getCards();
                    suggestionsRequestListBaseEntities(suggestions, cards, query);
                }
            }
        }
    }

    private void suggestionsRequestListBaseEntities(List<String> suggestions, List<? extends BaseEntity> entities, String query) {
        for (BaseEntity card : entities) {
            suggestionsRequestForString(suggestions, card.title, query);
        }
    }

    @Override
    public void suggestionsRequest(RealtyFilter filter) {
        synchronized (LOCK_SUGGESTIONS) {
            final List<String> suggestions = mRealtyManager.getRealtyCatalogSuggestions(filter);
            // Collections.sort reorders the list returned by the realty manager in place, in
            // natural String order, before it is posted.
            Collections.sort(suggestions);
            notifySuggestionsRequestFinish(suggestions);
        }
    }

    @Override
    public void searchLocalRequest(String request, SearchSource source) {
        synchronized (LOCK_SEARCH_CATALOG) {
            final City city = mCatalogManager.getCurrentCity();
            final String query = request.toLowerCase().trim();
            // An empty query posts no result, so the client receives no callback for it.
            if (!AppUtils.isStringEmpty(query)) {
                SearchCatalogResult result = new SearchCatalogResult();
                if (source == SearchSource.CATALOG) {
                    searchRequestCatalog(result, query);
                } else {
                    final List<? extends BaseEntity> entities = getEntitiesListBySource(source, city.id);
                    searchRequestLocalEntitiesList(result, entities, query);
                }
                notifySearchCatalogFinish(result);
            }
        }
    }

    @Override
    public void searchNetworkRequest(String request, SearchSource source)
            throws ParserException, NetworkUnavailableException, LowConnectionException {
        synchronized (LOCK_SEARCH_NETWORK) {
            // Trimmed but not lower-cased, so the server receives the query in its original case.
            final String query = request.trim();
            if (!AppUtils.isStringEmpty(query)) {
                final String accessToken = mAccessTokenSource.getAccessToken();
                // Network failures and parser errors propagate to the caller as exceptions, and
                // then no callback is posted.
                final String json = mNetworkClient.retrieveSearchResultResponse(source, query, accessToken);
                SearchNetworkResult result = mParser.parseSearchNetworkResult(json);
                notifySearchNetworkFinish(result);
            }
        }
    }

    /**
     * Matches categories and subcategories by lower-cased name containment, then scans each
     * subcategory's cards by title or content, adding every hit to the same result object.
     */
    private void searchRequestCatalog(SearchCatalogResult result, String query) {
        final City city = mCatalogManager.getCurrentCity();
        final CityPack cityPack = mCatalogManager.getCityPack();
        if (cityPack != null && city != null) {
            final List<Category> fullCategories = city.copyCategoriesList();
            fullCategories.addAll(cityPack.copyCommonCategories());

            for (Category category : fullCategories) {
                // Categories with a null name are skipped for name matching, but their
                // subcategories are still scanned.
                if (category.name != null && category.name.toLowerCase().contains(query))
                    result.addCategory(category);
                final List<SubCategory> subCategories = category.copySubCategoriesList();
                for (SubCategory subCategory : subCategories) {
                    if (subCategory.getName().toLowerCase().contains(query)) {
                        result.addSubCategory(subCategory);
                    }
                    final List<Card> cards = subCategory.getCards();
                    searchRequestLocalEntitiesList(result, cards, query);
                }
            }
        }
    }

    private void searchRequestLocalEntitiesList(SearchCatalogResult result, List<? extends BaseEntity> entities,
            String query) {
        for (BaseEntity card : entities) {
            // A card matches when its title or its content contains the query, and the
            // short-circuit adds it once even if both match.
            if (isStringContains(card.title, query) || isStringContains(card.content, query)) {
                result.addCard(card);
            }
        }
    }

    @Override
    public void searchRealtiesRequest(RealtyFilter filter) {
        // Holds no lock and reads only the realty cache; the list is posted exactly as returned.
        final List<RealEstateInfo> realties = mRealtyManager.getRealtyCatalogFromCache(filter);
        notifySearchRealtyFinish(realties);
    }

    @Override
    public void setSearchModelClient(ISearchModelClient client) {
        mClient = client;
    }

    @Override
    public void removeSearchModelClient() {
        mClient = null;
    }

    private void notifySuggestionsRequestFinish(final List<String> suggestions) {
        // A local class capturing the final argument, so the callback that later runs on the UI
        // thread delivers this request's result.
        class SuggestionsRequestFinish implements Runnable {

            @Override
            public void run() {
                // Checked when the callback runs, so a client removed between posting and running
                // gets nothing.
                if (mClient != null)
                    mClient.onSuggestionsRequestFinish(suggestions);
            }

        }

        mUiHandler.post(new SuggestionsRequestFinish());
    }

    private void notifySearchCatalogFinish(final SearchCatalogResult searchResult) {
        class SearchCatalogFinish implements Runnable {

            @Override
            public void run() {
                if (mClient != null)
                    mClient.onSearchCatalogFinish(searchResult);
            }

        }

        mUiHandler.post(new SearchCatalogFinish());
    }


    private void notifySearchNetworkFinish(final SearchNetworkResult searchResult) {
        class SearchNetworkFinish implements Runnable {

            @Override
            public void run() {
                if (mClient != null)
                    mClient.onSearchNetworkFinish(searchResult);
            }

        }

        mUiHandler.post(new SearchNetworkFinish());
    }

    private void notifySearchRealtyFinish(final List<RealEstateInfo> realties) {
        class SearchRealtyFinish implements Runnable {

            @Override
            public void run() {
                if (mClient != null)
                    mClient.onSearchRealtyFinish(realties);
            }

        }

        mUiHandler.post(new SearchRealtyFinish());
    }

    private List<? extends BaseEntity> getEntitiesListBySource(SearchSource source, String cityId) {
        // Starts as an empty list so that EVENTS, REALTY, CATALOG and COMMON, which have no case
        // below, return an empty list rather than null.
        List<? extends BaseEntity> entities = new ArrayList<BaseEntity>();
        PublicationList newsList;
        switch (source) {
            case NEWS:
                // The four publication sources read the cached list for the given city; magazines
                // and photo reports come from caches that take no city.
                newsList = mCatalogManager.getCachedPublicationListByType(Publication.Type.NEWS, cityId);
                entities = newsList.getPublicationsList();
                break;
            case ACTIONS:
                final PublicationList actionsList = mCatalogManager.getCachedPublicationListByType(Publication.Type.ACTION, cityId);
                entities = actionsList.getPublicationsList();
                break;
            case TOURS:
                final PublicationList toursList = mCatalogManager.getCachedPublicationListByType(Publication.Type.TOUR, cityId);
                entities = toursList.getPublicationsList();
                break;
            case ETHNICS:
                final PublicationList ethnicsList = mCatalogManager.getCachedPublicationListByType(Publication.Type.ETHNIC, cityId);
                entities = ethnicsList.getPublicationsList();
                break;
            case MAGAZINES:
                entities = mCatalogManager.getCachedMagazineList();
                break;
            case PHOTOREPORTS:
                entities = mCatalogManager.getCachedPhotoReportList();
                break;
        }
        return entities;
    }

    /**
     * Splits the source text into words and adds each word that starts with the query, at most
     * once. Example: "Pizza, Bar" with query "ba" becomes "pizza bar" after lower-casing and
     * removing _ — . : , and the quote mark. It splits into "pizza" and "bar" and adds only "bar";
     * a query containing a space can never match a single word.
     */
    protected void suggestionsRequestForString(List<String> suggestions, String source, String query) {
        if (source != null) {
            final String normalizedSource = source.toLowerCase()
                    .replaceAll("[_—.:,\"]", "");
            // Splitting on a single space leaves empty strings where spaces repeat;
            // isStringStartsWith rejects them as empty.
            final String[] strings = normalizedSource.split(" ");
            final int size = strings.length;
            for (int i = 0; i < size; i++) {
                final String string = strings[i];
                if (isStringStartsWith(string, query) && !suggestions.contains(string)) {
                    suggestions.add(string);
                }
            }
        }
    }

    /**
     * Expects an already lower-cased query; a null or empty source never matches. isStringContains
     * below follows the same rule.
     */
    protected boolean isStringStartsWith(String source, String query) {
        return !AppUtils.isStringEmpty(source) ? source.toLowerCase().startsWith(query) : false;
    }

    protected boolean isStringContains(String source, String query) {
        return !AppUtils.isStringEmpty(source) ? source.toLowerCase().contains(query) : false;
    }

}
