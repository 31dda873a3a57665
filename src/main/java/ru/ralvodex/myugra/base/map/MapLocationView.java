/*
 * MapView subclass that toggles a custom marker for the user's current location. The constructor
 * takes the built-in my-location overlay from the overlay manager, enables it but keeps it
 * invisible, and builds a separate one-item overlay drawn with map_point_location.
 * currentLocationAction either removes that overlay or calls findMe, copies the last built-in
 * item's point into the custom item and adds the overlay. mIsLocationOverlayShown records which of
 * the two states is current.
 */
package ru.ralvodex.myugra.base.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.Debug;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * {@link MapView} with {@link MyLocationOverlay}
 */
public class MapLocationView extends MapView {

    /**
     * True while mCurrentLocationOverlay is added to the overlay manager; only
     * currentLocationAction changes it.
     */
    private boolean mIsLocationOverlayShown = false;

    private final MapController mMapController;
    private final OverlayManager mOverlayManager;
    private final MyLocationOverlay mMyLocationOverlay;

    private final Overlay mCurrentLocationOverlay;
    private final OverlayItem mCurrentPointItem;

    public MapLocationView(Context context, AttributeSet attrs){
        super(context, attrs);
        mMapController = getMapController();
        mOverlayManager = mMapController.getOverlayManager();
        mMyLocationOverlay = mOverlayManager.getMyLocation();

        // The built-in overlay is enabled but not drawn; the visible marker is
        // mCurrentLocationOverlay, whose point is copied from the built-in one.
        mMyLocationOverlay.setEnabled(true);
        mMyLocationOverlay.setVisible(false);

        mCurrentLocationOverlay = new Overlay(mMapController);
        Drawable currentPointDrawable = getResources().getDrawable(R.drawable.map_point_location);
        // Starts with a default GeoPoint; the real position comes from currentLocationAction or
        // setCurrentLocationPoint.
        mCurrentPointItem = new OverlayItem(new GeoPoint(), currentPointDrawable);
        mCurrentLocationOverlay.addOverlayItem(mCurrentPointItem);
    }

    public void currentLocationAction() {
        Debug.logMessage(this, "currrentLocationAction : mIsCurrentLocationShown ? "
            + mIsLocationOverlayShown);
        List<?> rawOverlayItems = mMyLocationOverlay.getOverlayItems();
        if(mIsLocationOverlayShown) {
            mOverlayManager.removeOverlay(mCurrentLocationOverlay);
            mIsLocationOverlayShown = false;
        } else {
            mMyLocationOverlay.findMe();
            // With no location item yet, nothing is added and the flag stays false, so the next
            // call tries findMe again.
            if (mMyLocationOverlay.getMyLocationItem() != null) {
                // Last OverlayItem in MyLocationOverlay represents current point
                OverlayItem overlayItem = (OverlayItem) rawOverlayItems.get(rawOverlayItems.size() - 1);
                mCurrentPointItem.setGeoPoint(overlayItem.getGeoPoint());
                mOverlayManager.addOverlay(mCurrentLocationOverlay);
                mIsLocationOverlayShown = true;
            }
        }
        mMapController.notifyRepaint();
    }

    /**
     * Only moves the marker item; whether it is on the map still depends on currentLocationAction,
     * and no repaint is requested here.
     */
    public void setCurrentLocationPoint(GeoPoint geoPoint) {
        Debug.logMessage(this, "applyCurrentLocation : " + geoPoint);
        mCurrentPointItem.setGeoPoint(geoPoint);
    }
}
