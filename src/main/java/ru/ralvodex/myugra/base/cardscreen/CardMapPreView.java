/*
 * A Yandex MapKit map preview of one card location with the my-location overlay turned off.
 * setCurrentEntityPoint adds a marker overlay for a valid point and centers on it without
 * animation at zoom level 16. A single tap on that overlay goes to the listener, which lets the
 * preview open a full map.
 */
package ru.ralvodex.myugra.base.cardscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

public class CardMapPreView extends MapView
{
    public interface ICardMapPreViewListener
    {
        void onMapPreViewClick(CardMapPreView sender);
    }

    private ICardMapPreViewListener mListener;
    private OverlayManager mOverlayManager;

    public CardMapPreView(Context context)
    {
        this(context, null);
    }

    public CardMapPreView(Context context, AttributeSet attr)
    {
        super(context, attr);
        mOverlayManager = getMapController().getOverlayManager();
        // The user's own position is not drawn; the preview shows only the card's point.
        mOverlayManager.getMyLocation().setEnabled(false);
    }

    public void setListener(ICardMapPreViewListener listener)
    {
        mListener = listener;
    }

    public ICardMapPreViewListener getListener()
    {
        return mListener;
    }

    public void setCurrentEntityPoint(Context context, GeoPoint cardPoint)
    {
        // A null or invalid point leaves the map untouched; every valid call adds one more
        // overlay.
        if (cardPoint != null && cardPoint.isValid())
        {
            MapController mapController = getMapController();
            ru.yandex.yandexmapkit.utils.GeoPoint yandexGeoPoint = cardPoint.convertForYandexMaps();
            ClickableOverlay cardPointOverlay = new ClickableOverlay(mapController);
            Drawable pointDrawable = context.getResources().getDrawable(R.drawable.map_point_activity_selected);
            OverlayItem pointItem = new OverlayItem(yandexGeoPoint, pointDrawable);
            cardPointOverlay.addOverlayItem(pointItem);
            mOverlayManager.addOverlay(cardPointOverlay);
            mapController.setPositionNoAnimationTo(yandexGeoPoint);
            // Zoom is fixed at 16 for each point set.
            mapController.setZoomCurrent(16);
        }
    }

    /**
     * Inner class, so taps can reach the outer view's listener.
     */
    private class ClickableOverlay extends Overlay
    {
        public ClickableOverlay(MapController mapController)
        {
            super(mapController);
        }

        @Override
        public boolean onSingleTapUp(float x, float y)
        {
            // The listener must be set before a tap reaches the overlay; returning true consumes
            // the tap.
            mListener.onMapPreViewClick(CardMapPreView.this);
            return true;
        }
    }
}
