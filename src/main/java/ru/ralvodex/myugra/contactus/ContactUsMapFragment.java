/*
 * Shows one point on a map. The point passed to newInstance is stored in the arguments and read
 * back when the base class asks for the map container. That container is a ContactUsMapView whose
 * map location view is handed to the base class, and a screen view is reported on each resume.
 */
package ru.ralvodex.myugra.contactus;

import android.os.Bundle;
import android.view.ViewGroup;

import ru.ralvodex.myugra.base.map.MapLocationFragment;
import ru.ralvodex.myugra.base.map.MapLocationView;
import ru.ralvodex.myugra.entities.GeoPoint;

/**
 * Фрагмент для отображения одного маркера на карте.
 */
public final class ContactUsMapFragment extends MapLocationFragment {


    public static final String TAG = ContactUsMapFragment.class.getSimpleName();


    private static final String KEY_GEO_POINT = "geo_point";

    private ContactUsMapView mContactUsMapView;


    /**
     * Keeping the point in the arguments lets it survive fragment recreation.
     */
    public static ContactUsMapFragment newInstance(GeoPoint geoPoint) {
        ContactUsMapFragment fragment = new ContactUsMapFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_GEO_POINT, geoPoint);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapAnalyticsPlugin.onContactUsMapScreenResume();
    }

    /**
     * Valid only after createMapViewContainer has built mContactUsMapView and before onDestroyView
     * clears it.
     */
    @Override
    protected MapLocationView getMapLocationView() {
        return mContactUsMapView.getMapLocationView();
    }

    @Override
    protected ViewGroup createMapViewContainer() {
        mContactUsMapView = new ContactUsMapView(getActivity());
        GeoPoint geoPoint = getArguments().getParcelable(KEY_GEO_POINT);
        // Requires a point in the arguments. The stored point is converted with
        // convertForYandexMaps before it is set on the view.
        mContactUsMapView.setGeoPoint(geoPoint.convertForYandexMaps());
        return mContactUsMapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released after the base class has torn down its views.
        mContactUsMapView = null;
    }
}
