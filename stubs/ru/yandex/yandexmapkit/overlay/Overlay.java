/* Stand-in for Yandex MapKit's Overlay: a layer of items on one map. The map view hands a single
 * tap to onSingleTapUp of each added visible overlay, topmost first, until one returns true. */
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {

    private final MapController mMapController;
    private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();
    private boolean mVisible = true;

    public Overlay(MapController mapController) {
        mMapController = mapController;
    }

    public MapController getMapController() {
        return mMapController;
    }

    public void addOverlayItem(OverlayItem item) {
        item.setOverlay(this);
        mItems.add(item);
        mMapController.notifyRepaint();
    }

    public void clearOverlayItems() {
        mItems.clear();
        mMapController.notifyRepaint();
    }

    /**
     * A live read-only view: items added later show up in a list obtained earlier.
     */
    public List<OverlayItem> getOverlayItems() {
        return Collections.unmodifiableList(mItems);
    }

    /**
     * Called by the map view with the tap's view coordinates. True consumes the tap.
     */
    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mMapController.notifyRepaint();
    }

    public boolean isVisible() {
        return mVisible;
    }
}
