/*
 * Shows one marked location on a map for the contact screen. The constructor inflates the layout
 * into this frame and keeps the MapLocationView inside it. setGeoPoint then adds a marker overlay
 * at the given point and moves the map there. Nothing here removes earlier overlays, so each call
 * adds one more marker.
 */
package ru.ralvodex.myugra.contactus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.map.MapLocationView;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class ContactUsMapView extends FrameLayout {
    private MapLocationView mMapLocationView;

    public ContactUsMapView(Context context) {
        this(context, null);
    }

    public ContactUsMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.contact_us_map_layout, this);
        // The inflated layout must hold a MapLocationView with id map_view. Otherwise the cast
        // throws, or the field stays null and setGeoPoint fails.
        mMapLocationView = (MapLocationView) findViewById(R.id.map_view);
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        MapController mapController = mMapLocationView.getMapController();
        OverlayManager overlayManager = mapController.getOverlayManager();

        Overlay cardPointOverlay = new Overlay(mapController);

        Drawable pointDrawable = getResources().getDrawable(R.drawable.map_point_activity_selected);
        OverlayItem pointItem = new OverlayItem(geoPoint, pointDrawable);

        cardPointOverlay.addOverlayItem(pointItem);

        overlayManager.addOverlay(cardPointOverlay);

        // The map is centred only after the overlay is registered, and without animation, so the
        // marker is in view at once.
        mapController.setPositionNoAnimationTo(geoPoint);
    }

    public MapLocationView getMapLocationView() {
        return mMapLocationView;
    }
}
