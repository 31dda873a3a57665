/*
 * Combines a map view and an entity info card from one layout into a single container. setViewInfo
 * must be called with the entity before use: it converts the entity's point for Yandex maps, adds
 * a marker overlay there, centres the map on it without animation and fills the card's title and
 * address. Tapping the card animates the map back to that stored point. Touch dispatch is wrapped
 * so an exception thrown while dispatching is printed and the event reported as not handled.
 */
package ru.ralvodex.myugra.base.cardscreen.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.list.BaseEntityListItem;
import ru.ralvodex.myugra.base.map.MapLocationView;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.utils.Debug;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class CardMapView extends FrameLayout implements View.OnClickListener {

    private MapLocationView mMapLocationView;

    private BaseEntityListItem mCardInfoView;

    /**
     * Converted point shared by the marker, the initial centring and scrollToCardLocation; null
     * until setViewInfo runs.
     */
    private GeoPoint mCardPoint;

    private BaseEntity mCard;

    public CardMapView(Context context) {
        this(context, null);
    }

    public CardMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with this as root attaches the layout's views as children, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.card_map_detailed, this);
        mMapLocationView = (MapLocationView) findViewById(R.id.card_map_view);

        mCardInfoView = (BaseEntityListItem) findViewById(R.id.card_map_detailed_info);
        // This view handles the card's clicks itself; onClick checks the id.
        mCardInfoView.setOnClickListener(this);
    }

    /**
     * Установка данных для показа на карте
     */
    public void setViewInfo(BaseEntity card) {
        mCard = card;

        ru.ralvodex.myugra.entities.GeoPoint cardLocation = mCard.getGeoPointInfo();

        // Two GeoPoint types are involved: the entity's own and the Yandex one held in mCardPoint.
        mCardPoint = cardLocation.convertForYandexMaps();

        addCurrentEntityPoint();
        fillCardInfoView();
    }

    public MapLocationView getMapLocationView() {
        return mMapLocationView;
    }

    private void addCurrentEntityPoint() {
        MapController mapController = mMapLocationView.getMapController();
        OverlayManager overlayManager = mapController.getOverlayManager();

        // Each call adds a new overlay holding one marker at mCardPoint.
        Overlay cardPointOverlay = new Overlay(mapController);
        Drawable pointDrawable = getResources().getDrawable(R.drawable.map_point_activity_selected);
        OverlayItem pointItem = new OverlayItem(mCardPoint, pointDrawable);
        cardPointOverlay.addOverlayItem(pointItem);
        overlayManager.addOverlay(cardPointOverlay);

        // Centres immediately so the map opens on the entity rather than animating to it.
        mapController.setPositionNoAnimationTo(mCardPoint);
    }

    private void fillCardInfoView() {
        mCardInfoView.setTitle(mCard.title);

        // The detail line shows the address's fias field.
        mCardInfoView.setDetailedText(mCard.address.fias);
    }

    public void setCardInfoImage(Bitmap bitmap) {
        mCardInfoView.setImageBitmap(bitmap);
    }

    public void scrollToCardLocation() {
        mMapLocationView.getMapController().setPositionAnimationTo(mCardPoint);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        Debug.logMessage(this, "onClick : id = " + viewId + "; mCardInfoView = " + mCardInfoView.getId());

        // Only clicks coming from the info card scroll the map.
        if (viewId == mCardInfoView.getId()) {
            scrollToCardLocation();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false in the catch reports the event as not consumed instead of letting the
        // exception propagate.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
