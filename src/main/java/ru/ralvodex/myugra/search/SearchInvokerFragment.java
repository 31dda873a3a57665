/*
 * Wraps the action bar SearchView for screens that start searches and passes its events to the
 * host activity through OnSearchInvokeListener. Typed text is debounced: each change is saved as
 * the latest request on a HandlerThread and re-checked 750 ms later, and only a still-current text
 * is posted back to the main thread and forwarded as a suggestion query. Submits go straight to
 * the listener and to catalog analytics. setQuery raises mInSetQuery so text placed in code
 * replaces pending requests without starting a suggestion request. Subclasses supply the search
 * source; onCreate must start the thread before prepareHandler.
 */
package ru.ralvodex.myugra.search;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SearchView;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.catalog.ICatalogAnalyticsPlugin;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.RealtyFilter;

/**
 * SearchInvokerFragment is an abstraction for ActionBar Search View</p>
 * This is a logic responsible for search suggestions and analytics. </p>
 * Content of the SearchView can differ for concrete fragments in different source classes and might be
 * Catalog, Realty, News
 */
public abstract class SearchInvokerFragment extends BaseFragment
        implements
        SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener {

    protected ICatalogAnalyticsPlugin mCatalogAnalyticsPlugin;

    // object which call search methods
    protected OnSearchInvokeListener mOnSearchInvokeListener;
    protected SearchWorkerThread mSearchWorkerThread;
    protected SearchView mSearchView;
    protected CatalogHierarchy mCatalogHierarchy;
    /**
     * True only while setQuery runs, which lets onQueryTextChange tell text set in code from typed
     * text.
     */
    protected boolean mInSetQuery;

    /**
     * They come to this listener when they must start search
     */
    public interface OnSearchInvokeListener {
        void onMenuItemActionExpand(SearchInvokerFragment sender, RealtyFilter localFilter, ISearchManager.SearchSource searchSource);

        void onMenuItemActionCollapse(SearchInvokerFragment sender);

        void onQueryTextChange(SearchInvokerFragment sender, String newSuggestionText);

        void onQueryTextSubmit(SearchInvokerFragment sender, String query);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogAnalyticsPlugin = (ICatalogAnalyticsPlugin) managerFactory.getAnalyticsManager()
                .getPluginById(R.id.catalog_analytics_plugin);
        mOnSearchInvokeListener = (OnSearchInvokeListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses can override hasOptionsMenuCompat to keep the search menu out.
        setHasOptionsMenu(hasOptionsMenuCompat());

        // Handler() binds to the thread running onCreate, the main thread, so replies from the
        // worker reach the listener there.
        mSearchWorkerThread = new SearchWorkerThread(new Handler(), new SearchWorkerThreadCallbackListener() {
            @Override
            public void onRequestGet(String textToSearch) {
                // non-empty queries set manually through setQuery are skipped
                if (!mInSetQuery && textToSearch.length() != 0) {
                    mOnSearchInvokeListener.onQueryTextChange(SearchInvokerFragment.this, textToSearch);
                } else if (textToSearch.length() == 0) {
                    mOnSearchInvokeListener.onQueryTextChange(SearchInvokerFragment.this, "");
                }
            }
        });

        mSearchWorkerThread.start();
        // getLooper returns null until the thread has started, so prepareHandler must follow
        // start.
        mSearchWorkerThread.prepareHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the worker looper drops delayed requests still waiting; removing the main
        // handler's messages drops replies already posted, so no callback runs after destroy.
        mSearchWorkerThread.quit();
        mSearchWorkerThread.mResponseHandler.removeCallbacksAndMessages(null);
    }


    protected boolean hasOptionsMenuCompat() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.actionbar_seach_item_id);
        // The listener and the SearchView reference are set again each time the menu is prepared.
        searchItem.setOnActionExpandListener(this);

        mSearchView = (SearchView) searchItem.getActionView();
        customizeSearchView();
    }

    protected void customizeSearchView() {
        mSearchView.setOnQueryTextListener(this);
        // Looks up the platform close button by resource name; the cast and setImageResource rely
        // on that view existing in the SearchView.
        int searchCancelId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView searchCancel = (ImageView) mSearchView.findViewById(searchCancelId);
        searchCancel.setImageResource(R.drawable.actionbar_cancel);
    }

    //--------------------------------------- MenuItem.OnActionExpandListener listener ------------//

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // todo remember query contains in SearchView
        // todo cancel possible Search Suggestion request here ?
        mOnSearchInvokeListener.onMenuItemActionExpand(this, null, getSearchSource());
        // Returning true lets the item expand; the listener gets a null filter and the subclass's
        // source.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        mOnSearchInvokeListener.onMenuItemActionCollapse(this);
        return true;
    }

    //--------------------------------------- SearchView.OnQueryTextListener listener -------------//


    @Override
    public boolean onQueryTextChange(String newSuggestionText) {
        // request data with delay
        if (mInSetQuery && newSuggestionText.length() != 0) {
            // text set through setQuery replaces pending requests without sending one
            mSearchWorkerThread.mLastSearchRequest = newSuggestionText;
        } else {
            // Each change is queued; only the run whose text is still the latest after the delay
            // is forwarded.
            mSearchWorkerThread.queueSearch(newSuggestionText);
        }
        // todo cancel previous Search Suggestion request here ?
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        mOnSearchInvokeListener.onQueryTextSubmit(this, query);
        trackAnalyticsOnSearchTextSubmit(query);
        // Removing focus from the SearchView ends editing after submit.
        mSearchView.clearFocus();
        return true;
    }

    //--------------------------------------------------------------------------------------------//
    //----------------------------------- Worker Thread  -----------------------------------------//


    public void setQuery(String suggestionText) {
        mInSetQuery = true;
        // Passing true also submits, so onQueryTextSubmit forwards the text as a search and
        // records analytics.
        mSearchView.setQuery(suggestionText, true);
        mInSetQuery = false;
    }


    /**
     * Looper thread used only to hold delayed debounce checks; results are posted back to
     * mResponseHandler.
     */
    public class SearchWorkerThread extends HandlerThread {

        private Handler mResponseHandler;
        private Handler mWorkerHandler;
        private SearchWorkerThreadCallbackListener mCallback;

        /**
         * Latest text seen; a delayed check forwards its text only while it still equals this
         * value.
         */
        protected String mLastSearchRequest;

        public SearchWorkerThread(Handler responseHandler, SearchWorkerThreadCallbackListener callback) {
            super(SearchWorkerThread.class.toString());
            mResponseHandler = responseHandler;
            mCallback = callback;
        }

        /**
         * mWorkerHandler is null until prepareHandler runs, so this must not be called earlier.
         */
        public void queueSearch(final String enteredText) {
            mLastSearchRequest = enteredText;

            // запрос уходит через 750 ms, только если за это время текст не изменился
            mWorkerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: "a" then "ab" 300 ms later; the run for "a" sees "ab" as latest and
                    // does nothing, and "ab" is sent 750 ms after it was typed.
                    if (enteredText.equals(mLastSearchRequest)) {
                        handleRequest(enteredText);
                    }
                }
            }, 750);
        }

        public void prepareHandler() {
            mWorkerHandler = new Handler(getLooper());
        }

        private void handleRequest(final String enteredText) {
            // Crossing back to the response handler runs the callback on the thread that created
            // the fragment.
            mResponseHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onRequestGet(enteredText);
                }
            });
        }
    }

    public interface SearchWorkerThreadCallbackListener {
        void onRequestGet(String textToSearch);
    }

    //-------------------------------------- inner methods ---------------------------------------//

    protected void trackAnalyticsOnSearchTextSubmit(String query) {
        // Passes the current search source, mCatalogHierarchy as it stands and the submitted text
        // to the analytics plugin.
        mCatalogAnalyticsPlugin.onSearchTextSubmit(getSearchSource(), mCatalogHierarchy, query);
    }

    protected abstract ISearchManager.SearchSource getSearchSource();


}
