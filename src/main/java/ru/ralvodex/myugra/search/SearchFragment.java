/*
 * Runs one search screen whose source (realty or the network sources) is fixed at creation through
 * newInstance and read back in onAttach. startSuggestionsRequest and startSearchRequest each pick
 * a loader id and a callbacks object by that source, destroy any running loader with that id, and
 * start a new one that receives the shared search manager. Results are delivered through the
 * ISearchManager.ISearchModelClient methods this fragment registers for in onAttach; they fill the
 * suggestions or results adapter and hide the progress bar. Image manager load events redraw the
 * results list. Clicks on either list go to the host activity, and realty results open only for
 * users who are not guests.
 */
package ru.ralvodex.myugra.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.CatalogItemClickListener;
import ru.ralvodex.myugra.base.ui.ListViewWithUpButton;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.entities.SearchCatalogResult;
import ru.ralvodex.myugra.entities.SearchNetworkResult;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.utils.AlertHelper;
import ru.ralvodex.myugra.utils.Debug;

/**
 * SearchFragment является реализацией алгоритма поиска среди разных источников данных, таких как
 * новости, фотографии, журналы, каталог.
 * <p/>
 * Основные свойства фрагмента следует получать через newInstance.
 */
public class SearchFragment extends BaseFragment
        implements
        AbsSearchResultAdapter.ISearchResultAdapterListener,
        AdapterView.OnItemClickListener,
        ISearchManager.ISearchModelClient,
        IImageManager.OnLoadListener {

    /**
     * Simple class name, usable as a tag when the host activity adds or finds this fragment.
     */
    public static String TAG = SearchFragment.class.getSimpleName();

    /**
     * Argument key under which the search source is stored as a string, parsed back with valueOf
     * in onAttach.
     */
    private static final String KEY_SEARCH_SOURCE = "key_search_source";

    /**
     * Each request kind has its own loader id, so a suggestions loader and a search loader can run
     * at the same time without replacing each other.
     */
    private static final int SEARCH_NETWORK_LOADER_ID = 1;
    private static final int SEARCH_CATALOG_LOADER_ID = 2;
    private static final int SEARCH_REALTY_LOADER_ID = 3;

    private static final int SUGGESTIONS_CATALOG_LOADER_ID = 4;
    private static final int SUGGESTIONS_REALTY_LOADER_ID = 5;

    protected ISearchManager mSearchManager;
    protected CatalogItemClickListener mCatalogItemClickListener;
    protected OnSearchResultClickListener mOnSearchResultClickListener;
    protected IUserInfoManager mUserInfoManager;

    protected ListView mResultsListView;
    protected ListViewWithUpButton mResultsListContainer;
    protected ProgressBar mProgressBar;
    protected AbsSearchResultAdapter mResultsAdapter;

    protected ListView mSuggestionsListView;
    protected ArrayAdapter<String> mSuggestionsAdapter;

    /**
     * Parsed from the arguments in onAttach; it chooses the adapter class, the loader ids and
     * callbacks, and how a result click is handled.
     */
    protected ISearchManager.SearchSource mSearchSource;
    protected IImageManager mImageManager;

    private static final String KEY_REALTY_FILTER = "key_realty_filter";
    /**
     * Template filter from the arguments; each realty request clones it and sets only the title,
     * so this copy keeps its own title.
     */
    protected RealtyFilter mFilter;

    /**
     * Используется для возможности запуска поиска с разными критериями
     */
    public static SearchFragment newInstance(RealtyFilter filter, ISearchManager.SearchSource searchSource) {
        // The filter goes in as a Parcelable and the source as its string form, which onAttach
        // turns back with valueOf, so the two forms must round-trip.
        SearchFragment searchFragment = new SearchFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_REALTY_FILTER, filter);
        arguments.putString(KEY_SEARCH_SOURCE, searchSource.toString());
        searchFragment.setArguments(arguments);
        return searchFragment;
    }

    /**
     * Объект который принимает события связанные с Поиском.
     * По сути это активити в которой данный фрагмент расположен.
     */
    public interface OnSearchResultClickListener {
        public void onSuggestionItemClick(SearchFragment searchFragment, String suggestionText);
    }

    //-------------------------------------- Lifecycle -------------------------------------------//
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application must implement IManagerFactory and the activity must implement both
        // listener interfaces; otherwise these casts throw ClassCastException.
        final IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mImageManager = managerFactory.getImageManager();
        mSearchManager = managerFactory.getSearchCatalogManager();
        // Registering here makes this fragment the receiver of search results until onDetach
        // removes it.
        mSearchManager.setSearchModelClient(this);
        mUserInfoManager = managerFactory.getUserInfoManager();
        mOnSearchResultClickListener = (OnSearchResultClickListener) activity;
        mCatalogItemClickListener = (CatalogItemClickListener) activity;

        // getArguments is null unless the fragment was built through newInstance, so attaching one
        // built any other way throws here.
        mFilter = getArguments().getParcelable(KEY_REALTY_FILTER);
        String searchSource = getArguments().getString(KEY_SEARCH_SOURCE);
        // valueOf throws for a null string or for a name that matches no SearchSource constant.
        mSearchSource = ISearchManager.SearchSource.valueOf(searchSource);
        Debug.logMessage(this, "SearchSource : " + searchSource);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.search_fragment_layout, container, false);
        mResultsListContainer = (ListViewWithUpButton) rootView.findViewById(R.id.search_results_listview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.search_results_progress_bar);

        mResultsListView = mResultsListContainer.getListView();
        // REALTY gets the realty adapter; every other source shares the network adapter.
        if (mSearchSource == ISearchManager.SearchSource.REALTY) {
            mResultsAdapter = new SearchRealtyResultAdapter(this);
        } else {
            mResultsAdapter = new SearchNetworkResultAdapter(this);
        }
        mResultsListView.setAdapter(mResultsAdapter);
        // The same listener serves both lists; onItemClick tells them apart by the parent view's
        // id.
        mResultsListView.setOnItemClickListener(this);

        mSuggestionsListView = (ListView) rootView.findViewById(R.id.search_suggestions_listview);
        mSuggestionsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.search_suggestions_item);
        mSuggestionsListView.setAdapter(mSuggestionsAdapter);
        mSuggestionsListView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroyView, so image callbacks only arrive while the
        // adapter exists.
        mImageManager.registerOnLoadListener(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageManager.unregisterOnLoadListener(this);
        // Dropping the view references lets the old view hierarchy be collected while the fragment
        // instance stays alive.
        mResultsListView = null;
        mResultsAdapter = null;
        mSuggestionsListView = null;
        mSuggestionsAdapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes setSearchModelClient from onAttach so the search manager stops delivering results
        // to a detached fragment.
        mSearchManager.removeSearchModelClient();
    }

    //------------------------------------------------------------------------------------------//
    //-------------------------------------- inner methods  -------------------------------------//
    //------------------------------------------------------------------------------------------//

    protected void showProgressOnViews() {
        // Hides only the inner list, not its container, while the progress bar is shown.
        mResultsListView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgressOnViews() {
        mResultsListView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    public void startSuggestionsRequest(String queryText) {
        // The up button is hidden for every new request, since the list is about to be refilled.
        mResultsListContainer.setUpButtonVisible(false);

        int loaderId;
        LoaderManager.LoaderCallbacks<Boolean> callback;
        final LoaderManager loaderManager = getLoaderManager();

        if (mSearchSource == ISearchManager.SearchSource.REALTY) {
            loaderId = SUGGESTIONS_REALTY_LOADER_ID;

            // todo does that consistently work?
            final RealtyFilter filter = this.mFilter.clone();
            filter.title = queryText;
            callback = new SuggestionsRealtyLoaderCallbacks(filter);
        } else {
            loaderId = SUGGESTIONS_CATALOG_LOADER_ID;
            callback = new SuggestionsCatalogLoaderCallbacks(queryText);
        }

        // initLoader on an id that already has a loader reuses that loader and never calls
        // onCreateLoader again, so the old query would run; destroying it first makes the new
        // callbacks build a loader for the new query.
        Loader<Boolean> loader = loaderManager.getLoader(loaderId);
        if (loader != null) {
            loaderManager.destroyLoader(loaderId);
        }
        loaderManager.initLoader(loaderId, null, callback);
    }


    public void startSearchRequest(String query) {
        mResultsListContainer.setUpButtonVisible(false);
        Loader loader;
        int loaderId;
        LoaderManager.LoaderCallbacks callback;

        // Suggestions are emptied as soon as a full search starts, so the suggestion list does not
        // stay over the results.
        mSuggestionsAdapter.clear();
        mSuggestionsAdapter.notifyDataSetChanged(); // todo analyze whether it's needed there

        // The progress bar stays up until an onSearch…Finish method calls hideProgressOnViews or
        // the network loader reports failure.
        showProgressOnViews();
        if (mSearchSource == ISearchManager.SearchSource.REALTY) {
            loaderId = SEARCH_REALTY_LOADER_ID;

            // todo does that consistently work?
            final RealtyFilter filter = this.mFilter.clone();
            filter.title = query;
            callback = new SearchRealtyLoaderCallbacks(filter);
        } else {
            loaderId = SEARCH_NETWORK_LOADER_ID;
            callback = new SearchNetworkLoaderCallbacks(query);
        }

        final LoaderManager loaderManager = getLoaderManager();
        loader = loaderManager.getLoader(loaderId);
        if (loader != null) {
            loaderManager.destroyLoader(loaderId);
        }

        loaderManager.initLoader(loaderId, null, callback);
    }


    /**
     * Callbacks for the non-realty search; the query is bound at construction, so each request
     * needs a new instance.
     */
    private class SearchNetworkLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        private final String mQuery;

        public SearchNetworkLoaderCallbacks(String query) {
            mQuery = query;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            Loader<Boolean> loader = null;

            // Any other id yields null, so this callbacks object can only create the network
            // search loader.
            if (i == SEARCH_NETWORK_LOADER_ID) {
                loader = new SearchNetworkResultLoader(getActivity(), mSearchManager, mQuery, mSearchSource);
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
            // Destroying the finished loader lets the next request with this id build a fresh one.
            getLoaderManager().destroyLoader(SEARCH_NETWORK_LOADER_ID);
            // A failed request never reaches onSearchNetworkFinish, so its progress ends here.
            if (!success) {
                hideProgressOnViews();
                mToastManager.showToast(R.string.toast_error_load_data, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }

    /**
     * Suggestions callbacks carry no UI work: the suggestion list itself is filled in
     * onSuggestionsRequestFinish.
     */
    private class SuggestionsCatalogLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        private final String mQuery;

        public SuggestionsCatalogLoaderCallbacks(String query) {
            mQuery = query;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            Loader<Boolean> loader = null;
            if (i == SUGGESTIONS_CATALOG_LOADER_ID) {
                loader = new SuggestionsCatalogLoader(getActivity(), mSearchManager, mQuery, mSearchSource);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
            // The Boolean result is ignored; only the finished loader is destroyed so the next
            // suggestion request creates a fresh one.
            getLoaderManager().destroyLoader(SUGGESTIONS_CATALOG_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
            // do not forward loader result
        }
    }


    private class SuggestionsRealtyLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        /**
         * Already a clone of mFilter with the typed text as its title, built in
         * startSuggestionsRequest.
         */
        private final RealtyFilter mLocalFilter;

        public SuggestionsRealtyLoaderCallbacks(RealtyFilter filter) {
            mLocalFilter = filter;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            Loader<Boolean> loader = null;
            if (i == SUGGESTIONS_REALTY_LOADER_ID) {
                // LocalRealtyFilter already was set up
                loader = new SuggestionsRealtyLoader(getActivity(), mSearchManager, mLocalFilter);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
            // As for catalog suggestions, the result flag is ignored and the loader is only
            // destroyed.
            getLoaderManager().destroyLoader(SUGGESTIONS_REALTY_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
            // do not forward loader result
        }
    }

    /**
     * Builds the catalog search loader for SEARCH_CATALOG_LOADER_ID, ignores the result flag and
     * destroys the loader when it finishes.
     */
    private class SearchCatalogLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        private final String mQuery;

        public SearchCatalogLoaderCallbacks(String query) {
            mQuery = query;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            Loader<Boolean> loader = null;

            if (i == SEARCH_CATALOG_LOADER_ID) {
                loader = new SearchCatalogLoader(getActivity(), mSearchManager, mQuery, mSearchSource);
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
            getLoaderManager().destroyLoader(SEARCH_CATALOG_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }


    private class SearchRealtyLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        /**
         * A filter already cloned and given the query as title in startSearchRequest.
         */
        private final RealtyFilter mLocalFilter;

        public SearchRealtyLoaderCallbacks(RealtyFilter filter) {
            mLocalFilter = filter;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            Loader<Boolean> loader = null;

            if (i == SEARCH_REALTY_LOADER_ID) {
                // LocalRealtyFilter already was set up
                loader = new SearchRealtyResultLoader(getActivity(), mSearchManager, mLocalFilter);
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
            // Unlike the network callbacks, a false result here neither hides the progress bar nor
            // shows an error toast.
            getLoaderManager().destroyLoader(SEARCH_REALTY_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }


    @Override
    public void onSuggestionsRequestFinish(List<String> suggestionsList) {
        Debug.logMessage(this, "onSearchSuggestionsComplete");
        // The list is replaced, not appended to, so each answer shows only the latest suggestions.
        mSuggestionsAdapter.clear();
        mSuggestionsAdapter.addAll(suggestionsList);
        mSuggestionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchCatalogFinish(SearchCatalogResult searchResult) {
        Debug.logMessage(this, "onSearchCatalogComplete");
        // The adapter takes an Object and casts it to the type it expects, so the result type has
        // to match the adapter chosen in onCreateView.
        mResultsAdapter.setSearchResult(searchResult);
        hideProgressOnViews();
        // An empty result still leaves the cleared list visible, with a toast to explain it.
        if (searchResult.isEmpty()) {
            mToastManager.showToast(R.string.toast_nothing_found, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onSearchNetworkFinish(SearchNetworkResult searchResult) {
        Debug.logMessage(this, "onSearchNetworkComplete");
        mResultsAdapter.setSearchResult(searchResult);
        hideProgressOnViews();

        if (searchResult.isEmpty()) {
            mToastManager.showToast(R.string.toast_nothing_found, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onSearchRealtyFinish(List<RealEstateInfo> resultList) {
        // The realty adapter receives the raw list; the progress bar is hidden whether or not the
        // list is empty.
        mResultsAdapter.setSearchResult(resultList);
        hideProgressOnViews();

        // todo call 'notifyDataSetChanged' in case of required

        if (resultList.isEmpty()) {
            mToastManager.showToast(R.string.toast_nothing_found, Toast.LENGTH_SHORT);
        }
    }


    //------------------------------------------------------------------------------------------//
    //-------------------------------------- listeners -------------------------------------------//
    //------------------------------------------------------------------------------------------//


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final int parentId = parent.getId();
        // Both lists report here, so the parent id decides which one was tapped.
        if (parentId == mSuggestionsListView.getId()) {
            // The suggestion text itself goes to the activity, which decides how to run the search
            // with it.
            mOnSearchResultClickListener.onSuggestionItemClick(this, mSuggestionsAdapter.getItem(position));
        } else if (parentId == mResultsListView.getId()) {
            mResultsAdapter.getItemViewType(position);
            // Items are kept as Object; the branch below casts them by search source.
            Object selectedItem = mResultsAdapter.getItem(position);

            if (mSearchSource == ISearchManager.SearchSource.REALTY) {
                // Guests get the registration prompt instead of the realty item; any other auth
                // type opens it.
                if (mUserInfoManager.getAuthType() != IUserInfoManager.AuthType.GUEST) {
                    RealEstateInfo rei = (RealEstateInfo) selectedItem;
                    mCatalogItemClickListener.onEntityClick(this, rei);
                } else {
                    AlertHelper.registration(getActivity());
                }
            } else {
                // Non-realty results are cast to BaseEntity, which each network result type has to
                // satisfy.
                BaseEntity item = (BaseEntity) selectedItem;
                mCatalogItemClickListener.onEntityClick(this, item);
            }
        }
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        // Any finished image redraws the whole results list, so rows that showed the placeholder
        // ask for their bitmap again and now find it.
        mResultsAdapter.notifyDataSetChanged();
    }

    //------------------------------------------------------------------------------------------//
    //------------------------ ISearchResultAdapterListener realization ------------------------//
    //------------------------------------------------------------------------------------------//


    @Override
    public Bitmap getBitmapForPosition(AbsSearchResultAdapter sender, ImageDescriptor imageDescriptor, int position) {
        Bitmap result = null;

        // A null descriptor skips the image manager and goes straight to the placeholder.
        if (imageDescriptor != null) {
            // When the image is not yet available this returns null and the load finishes later
            // through onFinishLoad.
            result = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(imageDescriptor);
        }
        if (result == null) {      // todo сделать заглушкой для разных вариантов
            // The placeholder is decoded from resources on each call that has no image, not
            // cached.
            result = BitmapFactory.decodeResource(getResources(), R.drawable.all_bg_small);
        }

        return result;
    }


}
