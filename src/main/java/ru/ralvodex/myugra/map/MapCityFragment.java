/*
 * Shows a city map screen with category filter buttons and card points. On attach it takes the
 * catalog manager from the application, reads the current city and starts a
 * CatalogPreparatorLoader; when that finishes it reads the city again and calls onFragmentReady.
 * createMapViewContainer builds the MapCityView, registers this fragment as its listener and
 * passes it the city if one is known. The view asks for a category's cards through onGetCards,
 * which runs a CategoryCardsLoader whose result fills the view's overlay. Point taps, card
 * selection and filter changes come back through the listener methods, which report to the
 * analytics plugin or open CardScreenActivity.
 */
package ru.ralvodex.myugra.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.base.CatalogPreparatorLoader;
import ru.ralvodex.myugra.base.map.MapLocationFragment;
import ru.ralvodex.myugra.base.map.MapLocationView;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.OperationResult;

public class MapCityFragment extends MapLocationFragment implements MapCityView.OnMapCityViewListener {

    public final static String TAG = MapCityFragment.class.getSimpleName();
    /**
     * Both loader ids share this fragment's LoaderManager, so they must stay distinct.
     */
    private static final int CITY_PACK_LOADER_ID = 1;
    private static final int CARDS_CATEGORY_LOADER_ID = 2;

    /**
     * May be null until the catalog is prepared; it is read again when the preparation loader
     * finishes.
     */
    private City mCurrentCity;
    private MapCityView mMapCityView;

    private ICatalogManager mCatalogManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application object must implement IManagerFactory, otherwise this cast throws
        // ClassCastException on attach.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogManager = managerFactory.getCatalogManager();
        mCurrentCity = mCatalogManager.getCurrentCity();
        setHasOptionsMenu(true);
        // initLoader reuses a running loader with this id if one exists; because onLoadFinished
        // destroys it, a later attach starts a new preparation.
        getLoaderManager().initLoader(CITY_PACK_LOADER_ID, null, new CityPackCacheLoaderCallbacks());
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapAnalyticsPlugin.onCityMapScreenResume();
    }

    @Override
    protected ViewGroup createMapViewContainer() {
        mMapCityView = new MapCityView(getActivity());
        mMapCityView.setListener(this);
        // setCity reads the city's geo point and categories, so it is skipped while no city is
        // known.
        if (mCurrentCity != null) {
            mMapCityView.setCity(mCurrentCity);
        }
        // Runs after mMapCityView is assigned, because getMapLocationView returns the map view
        // taken from it.
        initMapLocationView();
        return mMapCityView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_screen_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // This runs each time the menu is prepared, so a change to the geolocation setting shows
        // or hides the location item the next time the menu is shown.
        boolean detectLocationEnabled = mSettingsManager.isGeolocationEnabled();
        menu.findItem(R.id.map_menu_location_item_id).setVisible(detectLocationEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.map_menu_location_item_id:
                currentLocationAction();
                result = true;
                break;
        }
        // Any item other than the location item returns false without being passed to super.
        return result;
    }

    //loader methods
    private class CityPackCacheLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // Any id other than CITY_PACK_LOADER_ID yields a null loader.
            Loader<Boolean> loader = null;
            if (id == CITY_PACK_LOADER_ID) {
                loader = new CatalogPreparatorLoader(getActivity(), mCatalogManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // The Boolean result is not read; the city is taken from the manager after preparation
            // has run.
            mCurrentCity = mCatalogManager.getCurrentCity();
            onFragmentReady();
            // Destroying the loader after its first result keeps it from delivering that result
            // again.
            getLoaderManager().destroyLoader(CITY_PACK_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }

    @Override
    public void onCardPointClick(MapCityView sender, MapFilterOverlay.MapCardOverlayItem item) {
        // Shows the info panel for the tapped point before the analytics event is sent.
        mMapCityView.showSelectedCardInfo(item);
        mMapAnalyticsPlugin.onCardPointClick(item.card);
    }

    @Override
    public void onCardSelected(MapCityView sender, Card card) {
        Intent intent = new Intent(getActivity(), CardScreenActivity.class);
        // CardScreenActivity receives only the card id under this extra key.
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", card.id);
        startActivity(intent);
    }

    @Override
    public void onApplyFilter(MapCityView sender, String filterKey) {
        mMapAnalyticsPlugin.onFilterClick(filterKey);
    }

    @Override
    public void onGetCards(MapCityView sender, String categoryId) {
        // The progress shown here is cleared in CategoryCardsLoaderCallbacks.onLoadFinished.
        sender.setProgress(true);
        // Every category shares one loader id. Because it is destroyed after each result, the next
        // call builds a new CategoryCardsLoader for the new category. While an earlier request is still
        // running, restartLoader replaces that loader and its category.
        getLoaderManager().restartLoader(CARDS_CATEGORY_LOADER_ID, null, new CategoryCardsLoaderCallbacks(categoryId));
    }

    @Override
    protected MapLocationView getMapLocationView() {
        return mMapCityView.getMapView();
    }

    /**
     * Supplies BaseOptionalLoader with a cache lookup and a network lookup for one category id; it
     * does nothing extra once the object is loaded. Being static, it keeps no reference to the
     * fragment.
     */
    public static class CategoryCardsLoader extends BaseOptionalLoader<List<Card>> {

        private ICatalogManager manager;
        private String categoryId;

        public CategoryCardsLoader(Context context, ICatalogManager manager, String categoryId) {
            super(context);
            this.manager = manager;
            this.categoryId = categoryId;
        }

        @Override
        protected List<Card> getCachedObject() {
            return manager.getCardsFromCategoryIdCache(categoryId);
        }

        @Override
        protected OperationResult<List<Card>> getNetworkOperationResult() {
            return manager.getCardsFromCategoryId(categoryId);
        }

        @Override
        protected void onObjectLoaded(List<Card> resultObject) {
        }
    }

    /**
     * Holds the category id so onCreateLoader can build a loader for that category.
     */
    private class CategoryCardsLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<List<Card>>> {

        private String categoryId;

        CategoryCardsLoaderCallbacks(String categoryId) {
            this.categoryId = categoryId;
        }

        @Override
        public Loader<OperationResult<List<Card>>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<List<Card>>> loader = null;
            if (id == CARDS_CATEGORY_LOADER_ID) {
                loader = new CategoryCardsLoader(getActivity(), mCatalogManager, categoryId);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<List<Card>>> loader, OperationResult<List<Card>> data) {
            // Hides the progress shown in onGetCards, whether the load succeeded or not.
            mMapCityView.setProgress(false);
            // A null result object is treated as a failure and reported with a short toast instead
            // of changing the overlay.
            if (data.resultObject != null && mMapCityView != null) {
                List<Card> cards = data.resultObject;
                mMapCityView.fillCategoryFilterOverlay(cards);
            } else {
                Toast.makeText(getActivity(), R.string.toast_error_load_data,
                        Toast.LENGTH_SHORT).show();
            }
            getLoaderManager().destroyLoader(CARDS_CATEGORY_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<List<Card>>> loader) {
        }
    }
}
