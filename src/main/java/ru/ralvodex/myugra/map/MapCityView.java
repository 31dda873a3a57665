/*
 * Hosts the map together with three category toggle buttons, a progress overlay and a panel for
 * the selected card. The constructor inflates the layout and builds one CategoryFilterInfo per
 * button, each with its own MapFilterOverlay; setCity centres the map and fills each filter's
 * categoryId from the city. Checking a button makes it the current filter and asks the listener
 * for its cards; the listener later calls fillCategoryFilterOverlay, which fills that overlay and
 * shows only it. The buttons behave like a radio group that can also be fully cleared. Overlay
 * taps and clicks on the card panel are forwarded to the listener.
 */
package ru.ralvodex.myugra.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.map.MapLocationView;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.City;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapCityView extends FrameLayout implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MapFilterOverlay.OnMapFilterOverlayListener {

    private final MapLocationView mMapView;
    private final MapController mMapController;
    private final RelativeLayout progressViewGroup;
    private final OverlayManager mOverlayManager;
    private final MapSelectedCardInfoView mSelectedCardInfo;

    private OnMapCityViewListener mListener;
    private List<CategoryFilterInfo> mFiltersInfo;
    /**
     * Id of the button that is currently checked, or -1 after the checked button is cleared.
     */
    private int mLastCheckedButtton;
    /**
     * Set when a button is checked and kept after it is unchecked; fillCategoryFilterOverlay
     * relies on a button having been checked first.
     */
    private CategoryFilterInfo mCurrentFilterInfo;


    public MapCityView(Context context) {
        this(context, null);
    }

    public MapCityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapCityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.map_city_layout, this);
        mMapView = (MapLocationView) findViewById(R.id.map_view);
        progressViewGroup = (RelativeLayout) findViewById(R.id.container_progress);
        mSelectedCardInfo = (MapSelectedCardInfoView) findViewById(R.id.map_selected_card_info);
        mSelectedCardInfo.setOnClickListener(this);

        mMapController = mMapView.getMapController();
        mOverlayManager = mMapController.getOverlayManager();

        // Filters are kept in this order; each key is paired with its button and point drawable,
        // and the key is later used to find the city category.
        mFiltersInfo = new ArrayList<MapCityView.CategoryFilterInfo>();
        initCategoryFilter("razmeshchenye", R.id.map_button_hotels, R.drawable.map_point_hotel_lvl);
        initCategoryFilter("eda", R.id.map_button_food, R.drawable.map_point_food_lvl);
        initCategoryFilter("dosug", R.id.map_button_activity, R.drawable.map_point_activity_lvl);
    }

    public void setProgress(boolean isVisible) {
        progressViewGroup.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setListener(OnMapCityViewListener listener) {
        mListener = listener;
    }

    public MapLocationView getMapView() {
        return mMapView;
    }

    public static class CategoryFilterInfo {

        public CategoryFilterInfo(String categoryKey, int buttonid) {
            // Leaves the overlay null and uses the hotel selected drawable as the point image.
            this(categoryKey, null, buttonid, R.drawable.map_point_hotel_selected);
        }

        public CategoryFilterInfo(String categoryKey, MapFilterOverlay overlay, int buttonid, int pointRes) {
            this.categoryKey = categoryKey;
            this.categoryOverlay = overlay;
            this.filterButtonId = buttonid;
            this.pointDrawableRes = pointRes;
        }

        public String categoryKey;
        /**
         * Stays null until setCity fills it; onCheckedChanged passes it to onGetCards.
         */
        public String categoryId;
        public int filterButtonId;
        public MapFilterOverlay categoryOverlay;
        public int pointDrawableRes;
    }

    private void initCategoryFilter(String categoryKey, int buttonId, int pointResource) {
        ToggleButton categoryButton = (ToggleButton) findViewById(buttonId);
        categoryButton.setOnCheckedChangeListener(this);

        MapFilterOverlay filterOverlay = new MapFilterOverlay(getContext(), mMapController);
        filterOverlay.setListener(this);

        CategoryFilterInfo info = new CategoryFilterInfo(categoryKey, filterOverlay, buttonId, pointResource);
        mFiltersInfo.add(info);
    }

    public void setCity(City city) {
        // The map is moved only when the city has a geo point, converted to the map library's
        // coordinates first.
        if (city.geoPoint != null) {
            final GeoPoint cityGeopoint = city.geoPoint.convertForYandexMaps();
            mMapController.setPositionNoAnimationTo(cityGeopoint);
        }
        for (CategoryFilterInfo filter : mFiltersInfo) {
            // Looks up the city category for this filter's key; its id is what onGetCards later
            // requests cards for.
            Category category = city.findCategoryByPrefixKey(filter.categoryKey);
            filter.categoryId = category.id;
        }
    }

    /**
     * Adds the selected filter's overlay and removes all others, so applyFilter(null) clears every
     * overlay from the map.
     */
    private void applyFilter(CategoryFilterInfo selectedFilter) {
        for (CategoryFilterInfo filter : mFiltersInfo) {
            MapFilterOverlay filterOverlay = filter.categoryOverlay;
            if (filter == selectedFilter) {
                mOverlayManager.addOverlay(filterOverlay);
                // Zooms and centres the map on the shown points.
                filterOverlay.showAllOverlayItems();
            } else {
                mOverlayManager.removeOverlay(filterOverlay);
            }
        }
        // Any previously selected card panel is hidden, since the visible points have changed.
        showSelectedCardInfo(null);
    }

    public void fillCategoryFilterOverlay(List<Card> cards) {
        // Clearing first keeps repeated loads for the same category from stacking duplicate
        // points.
        mCurrentFilterInfo.categoryOverlay.clearOverlayItems();
        for (Card card : cards) {
            mCurrentFilterInfo.categoryOverlay.addCardOverlayItem(card, mCurrentFilterInfo.pointDrawableRes);
        }
        applyFilter(mCurrentFilterInfo);
    }

    public void showSelectedCardInfo(MapFilterOverlay.MapCardOverlayItem cardItem) {
        if (cardItem != null) {
            mSelectedCardInfo.setViewInfo(cardItem.card);
        }
        // A null item hides the panel; the repaint makes the map redraw.
        mSelectedCardInfo.setVisibility(cardItem == null ? GONE : VISIBLE);
        mMapController.notifyRepaint();
    }

    ////////Listener methods
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int buttonId = buttonView.getId();
        // Checking a button records it before notifying, so the loaded cards go to its overlay
        // when fillCategoryFilterOverlay is called.
        if (isChecked) {
            mCurrentFilterInfo = getFilterByButtonId(buttonId);
            mLastCheckedButtton = buttonId;
            if (mListener != null) {
                mListener.onApplyFilter(this, mCurrentFilterInfo.categoryKey);
                mListener.onGetCards(this, mCurrentFilterInfo.categoryId);
            }
        }

        // Only unchecking the button that was current clears the map; unchecking other buttons, as
        // the loop below does, leaves it untouched.
        if (mLastCheckedButtton == buttonId && !isChecked) {
            mLastCheckedButtton = -1;
            applyFilter(null);
        }

        // Unchecks every other checked button; each setChecked(false) comes back here with
        // isChecked false and an id other than the current one, so it has no further effect.
        // Example: with food checked, checking hotels makes hotels current and unchecks food.
        for (CategoryFilterInfo filter : mFiltersInfo) {
            ToggleButton button = ((ToggleButton) findViewById(filter.filterButtonId));
            if (button.isChecked() && button.getId() != mLastCheckedButtton) {
                button.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The panel holds the card last passed to setViewInfo.
        if (v.getId() == R.id.map_selected_card_info && mListener != null) {
            Card card = mSelectedCardInfo.getCard();
            mListener.onCardSelected(this, card);
        }
    }

    @Override
    public void onOverlayItemSelected(MapFilterOverlay.MapCardOverlayItem item) {
        if (mListener != null) {
            // A tap away from every point gives a null item, which is not forwarded; the overlay
            // has already cleared its selection.
            if (item != null) {
                mListener.onCardPointClick(this, item);
            }
        }
    }

    private CategoryFilterInfo getFilterByButtonId(int buttonId) {
        // Returns null when no filter uses the given button id.
        CategoryFilterInfo result = null;
        for (CategoryFilterInfo filter : mFiltersInfo) {
            if (filter.filterButtonId == buttonId) {
                result = filter;
                break;
            }
        }
        return result;
    }

    public interface OnMapCityViewListener {
        void onCardPointClick(MapCityView sender, MapFilterOverlay.MapCardOverlayItem item);

        void onCardSelected(MapCityView sender, Card card);

        void onApplyFilter(MapCityView sender, String filterKey);

        void onGetCards(MapCityView sender, String categoryId);
    }
}
