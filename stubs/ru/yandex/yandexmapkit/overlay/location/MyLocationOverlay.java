/* Stand-in for Yandex MapKit's MyLocationOverlay: findMe takes the newest last known location of
 * the system LocationManager, puts it in the overlay's last item and moves the map there. */
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Nothing here listens for location updates, unlike the MapKit overlay, which follows the device's
 * position, so the marker moves only when findMe runs again; its drawable is null, so the map view
 * draws it as the plain dot.
 */
public class MyLocationOverlay extends Overlay {

    private boolean mEnabled = true;
    private OverlayItem mMyLocationItem;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Null until findMe has found a location.
     */
    public OverlayItem getMyLocationItem() {
        return mMyLocationItem;
    }

    public void findMe() {
        if (!mEnabled) {
            return;
        }
        Location location = lastKnownLocation();
        if (location == null) {
            return;
        }
        GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
        if (mMyLocationItem == null) {
            mMyLocationItem = new OverlayItem(point, null);
            addOverlayItem(mMyLocationItem);
        } else {
            mMyLocationItem.setGeoPoint(point);
        }
        getMapController().setPositionAnimationTo(point);
    }

    private Location lastKnownLocation() {
        Context context = getMapController().getMapView().getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        if (manager == null) {
            return null;
        }
        for (String provider : manager.getProviders(false)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // no location permission: this provider gives nothing
            }
        }
        return newest;
    }
}
