/*
 * Base list adapter for search results that keeps rows in a flat object list plus a per-position
 * view-type table, with subclasses filling both through setSearchResult. It has two row renderers:
 * a card row for any BaseEntity and a realty row for RealEstateInfo. Each renderer reuses a
 * recycled view when one is given, creates one otherwise, and then binds the item at that
 * position. Images come from the optional listener, so the adapter itself does not load or cache
 * bitmaps.
 */
package ru.ralvodex.myugra.search;

import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.list.BaseEntityListItem;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.realty.type.RealtyListItem;

public abstract class AbsSearchResultAdapter extends BaseAdapter {

    /**
     * Callback the bind methods use to ask for a row's bitmap by image descriptor and position;
     * returning null leaves the row's current image as it is.
     */
    public interface ISearchResultAdapterListener {

        public Bitmap getBitmapForPosition(AbsSearchResultAdapter adapter, ImageDescriptor image, int pos);

    }


    /**
     * Row data by position; the bind methods cast entries to BaseEntity or RealEstateInfo, so each
     * entry must match the renderer used for its position.
     */
    protected final List<Object> mItems;
    protected final SparseIntArray mItemTypes;

    /**
     * Background resource applied to every bound row; a value of 0 or below skips the call and
     * keeps the view's own background.
     */
    protected int mCardItemBgResource = 0;

    protected final ISearchResultAdapterListener mListener;


    public AbsSearchResultAdapter(ISearchResultAdapterListener listener, int itemBgResource) {
        super();
        mListener = listener;
        mItems = new ArrayList<Object>();
        mItemTypes = new SparseIntArray();

        mCardItemBgResource = itemBgResource;
    }

    public AbsSearchResultAdapter(ISearchResultAdapterListener listener) {
        // Defaults the row background to the shared list background color.
        this(listener, R.color.base_list_background_color);
    }


    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when rows move.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A position with no entry in mItemTypes reports type 0, since SparseIntArray.get falls
        // back to 0.
        return mItemTypes.get(position);
    }

    public abstract void setSearchResult(Object o);


    /******************************************************* Card view *****************************************************/

    protected View getCardView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast without a check, so it must be a row built by newCardView.
        BaseEntityListItem view = (BaseEntityListItem) convertView;
        if (view == null) view = newCardView(parent);
        bindCardView(position, view);
        return view;
    }

    protected BaseEntityListItem newCardView(ViewGroup parent) {
        return new BaseEntityListItem(parent.getContext());
    }

    protected void bindCardView(int position, BaseEntityListItem view) {
        final BaseEntity card = (BaseEntity) getItem(position);

        view.setTitle(card.title);
        view.setDetailedText(card.getDetailedInfoText());

        if(mCardItemBgResource > 0) {
            view.setBackgroundResource(mCardItemBgResource);
        }

        // image
        Bitmap image = null;
        // Without a listener no bitmap is requested and the image is left untouched.
        if (mListener != null) image = mListener.getBitmapForPosition(this, card.smallImage, position);
        if (image != null) view.setImageBitmap(image);
    }


    /******************************************************* Realty view *****************************************************/

    protected View getRealtyView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast without a check, so it must be a row built by newRealtyView.
        RealtyListItem view = (RealtyListItem) convertView;
        if (view == null) view = newRealtyView(parent);
        bindRealtyView(position, view);
        return view;
    }

    protected RealtyListItem newRealtyView(ViewGroup parent) {
        return new RealtyListItem(parent.getContext());
    }

    protected void bindRealtyView(int position, RealtyListItem view) {
        // Besides title and image, a realty row also shows the price and the creation date.
        final RealEstateInfo realty = (RealEstateInfo) getItem(position);

        view.setTitle(realty.title);
        view.setPriceText(realty.price);

        if(mCardItemBgResource > 0) {
            view.setBackgroundResource(mCardItemBgResource);
        }

        view.setDateCreatedAt(realty.createdAt);

        // image
        Bitmap image = null;
        if (mListener != null) image = mListener.getBitmapForPosition(this, realty.smallImage, position);
        if (image != null) view.setImageBitmap(image);
    }

}
