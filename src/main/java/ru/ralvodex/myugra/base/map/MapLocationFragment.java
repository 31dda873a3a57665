package ru.ralvodex.myugra.base.map;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.settings.ISettingsManager;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Base class for map fragments with location capabilities
 * All the map specific logic is concentrated in {@link MapLocationView} which
 * is given to implementors of this class
 */
public abstract class MapLocationFragment extends BaseFragment {

    protected ISettingsManager mSettingsManager;

    protected MapLocationView mMapLocationView;
    protected ViewGroup mMapViewContainer;
    protected IMapAnalyticsPlugin mMapAnalyticsPlugin;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application object must implement IManagerFactory, or this cast throws.
        IManagerFactory managerFactory = (IManagerFactory) getActivity().getApplication();
        mSettingsManager = managerFactory.getSettingsManager();
        // The plugin registered under IMapAnalyticsPlugin.ID must implement that interface, or
        // this cast throws.
        mMapAnalyticsPlugin = (IMapAnalyticsPlugin) managerFactory.getAnalyticsManager()
                .getPluginById(IMapAnalyticsPlugin.ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The container is created first so getMapLocationView can already use mMapViewContainer.
        mMapViewContainer = createMapViewContainer();
        initMapLocationView();
        return mMapViewContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are dropped with the view; both fields stay null until the next onCreateView.
        mMapLocationView = null;
        mMapViewContainer = null;
    }

    protected void initMapLocationView() {
        mMapLocationView = getMapLocationView();
    }

    /**
     * Only valid while the view exists, since mMapLocationView is null before onCreateView and
     * after onDestroyView.
     */
    public void currentLocationAction() {
        mMapLocationView.currentLocationAction();
    }

    /**
     * Returns null for a null location, so callers must handle a missing fix.
     */
    protected GeoPoint yandexGeoPointFromLocation(Location location) {
        GeoPoint point = null;
        if (location != null) {
            point = new GeoPoint(location.getLatitude(), location.getLongitude());
        }
        return point;
    }


    /**
     * This method will be called on {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}
     * @return container for {@link #mMapLocationView} view
     */
    protected abstract ViewGroup createMapViewContainer();

    /**
     * This method will be called on {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}
     * @return created {@link MapLocationView} instance
     */
    protected abstract MapLocationView getMapLocationView();
}
