/*
 * A map overlay that holds one point per card, each a MapCardOverlayItem whose drawable level
 * marks whether it is selected. addCardOverlayItem skips cards without an address geo point. A
 * single tap picks the nearest item inside a square around the tap, highlights it, clears the
 * previous highlight and reports the item, or null, to the listener. showAllOverlayItems zooms and
 * centres the map on the bounding box of all items and clears the selection.
 */
package ru.ralvodex.myugra.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import ru.ralvodex.myugra.entities.Card;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapFilterOverlay extends Overlay {

    private final Context mContext;
    private MapCardOverlayItem mLastSelectedItem;
    private OnMapFilterOverlayListener mOverlayListener;

    public interface OnMapFilterOverlayListener {
        void onOverlayItemSelected(MapCardOverlayItem item);
    }

    public class MapCardOverlayItem extends OverlayItem {

        public Card card;

        public MapCardOverlayItem(GeoPoint geoPoint, Drawable drawable) {
            super(geoPoint, drawable);
        }

        public void setSelected(boolean selected) {
            // Level 1 marks the selected state and 0 the normal one; what each level shows depends
            // on the drawable resource passed in.
            int i = selected ? 1 : 0;
            getDrawable().setLevel(i);
        }
    }

    public void setListener(OnMapFilterOverlayListener listener) {
        mOverlayListener = listener;
    }

    public void addCardOverlayItem(Card card, int pointDrawableResource) {
        // Cards without an address or geo point get no item, so the overlay may hold fewer items
        // than cards.
        if (card.address != null && card.address.geoPoint != null) {
            final GeoPoint cardPoint = card.address.geoPoint.convertForYandexMaps();
            final Drawable currentPointDrawable = mContext.getResources().getDrawable
                    (pointDrawableResource);
            final MapCardOverlayItem cardItem = new MapCardOverlayItem(cardPoint,
                    currentPointDrawable);
            cardItem.card = card;
            addOverlayItem(cardItem);
        }
    }

    public MapFilterOverlay(Context context, MapController controller) {
        super(controller);
        mContext = context;
    }

    /**
     * Half the side of the square around a tap, in screen coordinates, inside which an item can be
     * picked.
     */
    private static final float sClickArea = 15;

    @Override
    public boolean onSingleTapUp(float x, float y) {
        final ScreenPoint selectedScreenPoint = new ScreenPoint(x, y);
        final MapCardOverlayItem selectedItem = (MapCardOverlayItem) getTheClosestItem(selectedScreenPoint);
        applySelection(selectedItem);
        // The listener must be set before the first tap, and is told even when nothing was hit.
        mOverlayListener.onOverlayItemSelected(selectedItem);
        return super.onSingleTapUp(x, y);
    }

    private OverlayItem getTheClosestItem(ScreenPoint tapPoint) {
        List<OverlayItem> list = getOverlayItems();
        OverlayItem result = null;
        final int count = list.size();
        OverlayItem item;
        // Starting from Float.MAX_VALUE, the squared sum is infinite, so the first item inside the
        // box is always accepted.
        float minXDiff = Float.MAX_VALUE;
        float minYDiff = Float.MAX_VALUE;
        float xDiff, yDiff;
        ScreenPoint cardPoint;

        for (int i = 0; i < count; i++) {
            item = list.get(i);
            cardPoint = item.getScreenPoint();
            xDiff = Math.abs(cardPoint.getX() - tapPoint.getX());
            yDiff = Math.abs(cardPoint.getY() - tapPoint.getY());
            // Example: an item 14 units away on both axes passes; one 15 away on either axis is
            // skipped.
            if (xDiff < sClickArea && yDiff < sClickArea) {
                // A candidate replaces the current best only when its squared distance is smaller.
                // With a best of (5,10), a candidate at (3,12) is not taken.
                if (xDiff * xDiff + yDiff * yDiff < minXDiff * minXDiff + minYDiff * minYDiff) {
                    result = item;
                    minXDiff = xDiff;
                    minYDiff = yDiff;
                }
            }
        }
        return result;
    }

    private void applySelection(MapCardOverlayItem selectedItem) {
        if (mLastSelectedItem != null) {
            mLastSelectedItem.setSelected(false);
        }
        mLastSelectedItem = selectedItem;
        if (selectedItem != null) {
            selectedItem.setSelected(true);
        }
    }

    public void showAllOverlayItems() {
        List<OverlayItem> list = getOverlayItems();
        // With no items the map keeps its position, but the selection is still cleared.
        if (list.size() > 0) {
            double maxLat = -Double.MAX_VALUE;
            double maxLon = -Double.MAX_VALUE;
            double minLat = Double.MAX_VALUE;
            double minLon = Double.MAX_VALUE;
            for (OverlayItem item : list) {
                GeoPoint geoPoint = item.getGeoPoint();
                final double lat = geoPoint.getLat();
                final double lon = geoPoint.getLon();
                maxLat = Math.max(lat, maxLat);
                minLat = Math.min(lat, minLat);
                maxLon = Math.max(lon, maxLon);
                minLon = Math.min(lon, minLon);
            }
            // Example: points at latitudes 61.0 and 61.2 and longitudes 69.0 and 69.4 give a span
            // of 0.2 by 0.4 and a centre of (61.1, 69.2).
            getMapController().setZoomToSpan(maxLat - minLat, maxLon - minLon);
            getMapController().setPositionAnimationTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
        }
        applySelection(null);
    }
}
