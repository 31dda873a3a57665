/* Stand-in for Yandex MapKit's OverlayItem: a drawable at a geo point; its screen point comes from
 * the map controller of the overlay it was added to. */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayItem {

    private GeoPoint mGeoPoint;
    private final Drawable mDrawable;
    private Overlay mOverlay;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        mGeoPoint = geoPoint;
        mDrawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Where the item is drawn on the map view now; null until the item is added to an overlay.
     */
    public ScreenPoint getScreenPoint() {
        return mOverlay == null ? null : mOverlay.getMapController().getScreenPoint(mGeoPoint);
    }

    void setOverlay(Overlay overlay) {
        mOverlay = overlay;
    }
}
