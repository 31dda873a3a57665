/* Stand-in for Yandex MapKit's OverlayManager: the map's overlays in the order they were added,
 * plus its my-location overlay. */
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {

    private final MapController mMapController;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MyLocationOverlay mMyLocation;

    OverlayManager(MapController mapController) {
        mMapController = mapController;
        mMyLocation = new MyLocationOverlay(mapController);
    }

    /**
     * An overlay already on the map is not added twice.
     */
    public void addOverlay(Overlay overlay) {
        if (!mOverlays.contains(overlay)) {
            mOverlays.add(overlay);
        }
        mMapController.notifyRepaint();
    }

    public void removeOverlay(Overlay overlay) {
        mOverlays.remove(overlay);
        mMapController.notifyRepaint();
    }

    public MyLocationOverlay getMyLocation() {
        return mMyLocation;
    }

    /**
     * Visible overlays bottom to top; the my-location overlay, when enabled, is on top.
     */
    List<Overlay> getVisibleOverlays() {
        List<Overlay> result = new ArrayList<Overlay>();
        for (Overlay overlay : mOverlays) {
            if (overlay.isVisible()) {
                result.add(overlay);
            }
        }
        if (mMyLocation.isEnabled() && mMyLocation.isVisible()) {
            result.add(mMyLocation);
        }
        return result;
    }

    /**
     * Offers the tap to the visible overlays, topmost first, until one consumes it.
     */
    boolean onSingleTapUp(float x, float y) {
        List<Overlay> overlays = getVisibleOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onSingleTapUp(x, y)) {
                return true;
            }
        }
        return false;
    }
}
