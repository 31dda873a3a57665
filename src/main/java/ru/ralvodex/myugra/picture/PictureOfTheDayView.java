/*
 * Shows the picture-of-the-day screen inside a scroll view with an up button. The screen has a
 * background image, the current city name, an empty container that callers fill with a weather
 * widget, a list of publications under a centred header, and three category tiles. It sets itself
 * as the click listener for the tiles and the list rows, and as the adapter's listener. It then
 * forwards each click, and each request for a main bitmap or a related card, to the
 * IPictureOfTheDayViewListener given to setListener. Those calls have no null check, so
 * setListener must be called before updatePicture, before any row is bound and before any click.
 */
package ru.ralvodex.myugra.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.ui.NonScrollListView;
import ru.ralvodex.myugra.base.ui.ScrollViewWithUpButton;
import ru.ralvodex.myugra.base.ui.SimpleHeaderView;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.PictureOfTheDay;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.picture.publications.PublicationListLargeAdapter;

public class PictureOfTheDayView extends ScrollViewWithUpButton
        implements View.OnClickListener, AdapterView.OnItemClickListener, PublicationListLargeAdapter.IPublicationListLargeAdapterListener {

    /**
     * Callbacks the host supplies: navigation on publication and category clicks, bitmaps for the
     * main picture and for publication images, and the card linked to a publication.
     */
    public static interface IPictureOfTheDayViewListener {
        public void onPublicationClick(Publication clickedPublication);

        public void onCategoryClick(String categoryKey);

        public Bitmap getBitmapForMainPicture();

        Bitmap getBitmapForPublicationItem(ImageDescriptor imageDescriptor);

        public Card getRelatedCardForPublication(Publication publication);
    }

    /**
     * Null until setListener is called; every callback path below dereferences it.
     */
    private IPictureOfTheDayViewListener mListener;

    private final LinearLayout mContentLayout;

    private final TextView mCurrentCityTextView;

    private final FrameLayout mWeatherViewContainer;

    private final NonScrollListView mPublicationsList;

    private final PublicationListLargeAdapter mPublicationsAdapter;

    /**
     * Only written, in updatePicture, which keeps the last picture passed in.
     */
    private PictureOfTheDay mPicture;

    public PictureOfTheDayView(Context context) {
        this(context, null);
    }

    public PictureOfTheDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureOfTheDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates the content into mScrollView, which is inherited from the superclass, so the
        // content scrolls; the findViewById calls below search this view's whole hierarchy, the
        // inflated content included.
        LayoutInflater.from(context).inflate(R.layout.picture_day_layout, mScrollView);
        mContentLayout = (LinearLayout) findViewById(R.id.picture_content_layout);
        mCurrentCityTextView = (TextView) findViewById(R.id.picture_current_city_text);
        mWeatherViewContainer = (FrameLayout) findViewById(R.id.picture_weather_container);
        mPublicationsList = (NonScrollListView) findViewById(R.id.picture_publication_list);
        mPublicationsAdapter = new PublicationListLargeAdapter();
        // Routes the adapter's related-card lookups through this view to mListener.
        mPublicationsAdapter.setAdapterListener(this);
        // add header, no footer
        SimpleHeaderView header = new SimpleHeaderView(context);
        header.setHeaderText(R.string.picture_of_day_capitalized);
        header.setGraviry(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The header takes the list's first position(s), which onItemClick subtracts before
        // indexing the adapter.
        mPublicationsList.addHeaderView(header);
        mPublicationsList.setAdapter(mPublicationsAdapter);
        mPublicationsList.setOnItemClickListener(this);

        LinearLayout layout;
        layout = (LinearLayout) findViewById(R.id.picture_hotels);
        layout.setOnClickListener(this);
        layout = (LinearLayout) findViewById(R.id.picture_food);
        layout.setOnClickListener(this);
        layout = (LinearLayout) findViewById(R.id.picture_activ);
        layout.setOnClickListener(this);

        // The bundled default background shows until updateMainImage supplies a real bitmap.
        setDefaultMainImage();
    }

    public void setListener(IPictureOfTheDayViewListener listener) {
        mListener = listener;
    }

    @Override
    protected int getButtonStartVisibleScrollY() {
        // Gives the superclass the list's top edge in its parent as the scroll offset for the up
        // button.
        return mPublicationsList.getTop();
    }

    public int getBottomScrollY() {
        return mPublicationsList.getBottom();
    }

    @Override
    protected int getScrollViewBackgroundResource() {
        return R.color.base_background_color;
    }

    /**
     * A null city is ignored, so the previously shown name stays.
     */
    public void updateCityName(City city) {
        if (city != null) {
            mCurrentCityTextView.setText(city.name);
        }
    }

    /**
     * The picture and its publication list must be non-null. An empty list hides the whole list,
     * header included. A null bitmap from the listener leaves the current background (the default,
     * or an earlier bitmap) in place.
     */
    public void updatePicture(PictureOfTheDay picture) {
        mPicture = picture;

        List<Publication> list = mPicture.getPublicationList();
        mPublicationsAdapter.setElementsList(list);
        mPublicationsList.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);

        Bitmap bitmap = mListener.getBitmapForMainPicture();
        if (bitmap != null) {
            updateMainImage(bitmap);
        }
    }

    /**
     * Empty container for the caller to put a weather view into.
     */
    public FrameLayout getWeatherContainer() {
        return mWeatherViewContainer;
    }

    private void setDefaultMainImage() {
        Drawable imageBg = this.getResources().
                getDrawable(R.drawable.picture_bg_default_bitmap);
        setMainBackground(imageBg);
    }

    /**
     * Gravity TOP | FILL_HORIZONTAL stretches the bitmap across the layout's width and pins it to
     * the top without scaling it vertically.
     */
    public void updateMainImage(final Bitmap bitmap) {
        BitmapDrawable imageBg = new BitmapDrawable(this.getResources(), bitmap);
        imageBg.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        setMainBackground(imageBg);
    }

    private void setMainBackground(Drawable bgDrawable) {
        // it can be not only BitmapDrawable: there can be Drawable with id picture_bg_default_bitmap
        mContentLayout.setBackgroundDrawable(bgDrawable);
    }

    /**
     * Re-binds the visible rows with the current list, for example after item bitmaps or related
     * cards become available from the listener.
     */
    public void updatePublicationsList() {
        mPublicationsAdapter.notifyDataSetChanged();
    }

    @Override
    public Card getRelatedCardForPublication(PublicationListLargeAdapter sender,
                                             Publication publication) {
        return mListener.getRelatedCardForPublication(publication);
    }

    @Override
    public void onClick(View v) {
        // Each click goes to the superclass first; only the three category tiles are then mapped
        // to fixed category keys, and any other id falls through the switch.
        super.onClick(v);
        int viewId = v.getId();
        switch (viewId) {
            case R.id.picture_hotels:
                mListener.onCategoryClick("razmeshchenye");
                break;

            case R.id.picture_food:
                mListener.onCategoryClick("eda");
                break;

            case R.id.picture_activ:
                mListener.onCategoryClick("dosug");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // some event from publications list
        if (parent.getId() == mPublicationsList.getId()) {
            // position is not the item index because publications list can contain a header
            int index = position - mPublicationsList.getHeaderViewsCount();
            // With one header, tapping the header gives position 0 and index -1, which is ignored;
            // position 3 gives publication index 2.
            if (index >= 0) {
                Publication item = mPublicationsAdapter.getItem(index);
                mListener.onPublicationClick(item);
            }
        }
    }

    public int getLastVisiblePosition() {
        return mPublicationsList.getLastVisiblePosition();
    }
}
