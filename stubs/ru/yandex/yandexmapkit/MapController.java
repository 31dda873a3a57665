/* Stand-in for Yandex MapKit's MapController: holds the map's centre and zoom and projects geo
 * points to view pixels (plain equirectangular: 256 * 2^zoom pixels per 360 degrees). Moves are
 * immediate; there is no animation. */
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {

    private static final float MIN_ZOOM = 1;
    private static final float MAX_ZOOM = 17;
    private static final float DEFAULT_ZOOM = 10;

    private final MapView mMapView;
    private final OverlayManager mOverlayManager;
    private GeoPoint mCenter = new GeoPoint();
    private float mZoom = DEFAULT_ZOOM;

    MapController(MapView mapView) {
        mMapView = mapView;
        mOverlayManager = new OverlayManager(this);
    }

    public MapView getMapView() {
        return mMapView;
    }

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public void setPositionNoAnimationTo(GeoPoint center) {
        mCenter = center;
        notifyRepaint();
    }

    public void setPositionAnimationTo(GeoPoint center) {
        setPositionNoAnimationTo(center);
    }

    public void setZoomCurrent(float zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        notifyRepaint();
    }

    /**
     * Picks the largest whole zoom at which the spans (in degrees) fit in the view. Before the view
     * is laid out the screen size is used.
     */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        int width = mMapView.getWidth();
        int height = mMapView.getHeight();
        if (width == 0 || height == 0) {
            width = mMapView.getResources().getDisplayMetrics().widthPixels;
            height = mMapView.getResources().getDisplayMetrics().heightPixels;
        }
        double lonZoom = log2(width * 360.0 / (256.0 * lonSpan));
        double latZoom = log2(height * 360.0 / (256.0 * latSpan));
        setZoomCurrent((float) Math.floor(Math.min(lonZoom, latZoom)));
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double pixelsPerDegree = 256.0 * Math.pow(2, mZoom) / 360.0;
        float x = (float) (mMapView.getWidth() / 2.0 + (point.getLon() - mCenter.getLon()) * pixelsPerDegree);
        float y = (float) (mMapView.getHeight() / 2.0 - (point.getLat() - mCenter.getLat()) * pixelsPerDegree);
        return new ScreenPoint(x, y);
    }

    /**
     * Safe from any thread.
     */
    public void notifyRepaint() {
        mMapView.postInvalidate();
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
