/*
 * Flattens a list of realty groups into one list, where each group becomes an uppercase text
 * header followed by its entries. Items are stored as plain Objects, and a SparseIntArray maps
 * each position to the header or info type; setRealEstateInfoGroups rebuilds both together. Only
 * info rows are enabled, and their thumbnails come from the ImageSource given to the constructor.
 */
package ru.ralvodex.myugra.realty.my;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealEstateInfoGroup;
import ru.ralvodex.myugra.realty.type.RealtyListItem;

final public class RealEstateInfoGroupAdapter extends BaseAdapter {


    public interface ImageSource {
        public Bitmap getBitmapForPosition(RealEstateInfoGroupAdapter sender, ImageDescriptor imageDescriptor, int position);
    }


    private final ImageSource mImageSource;

    /**
     * Holds a String at header positions and a RealEstateInfo at info positions; the casts in the
     * bind methods rely on mItemTypes agreeing with this.
     */
    private final List<Object> mItems;

    private final SparseIntArray mItemTypes;


    private final static int ITEM_TYPE_HEADER = 0;

    private final static int ITEM_TYPE_INFO = 1;

    /**
     * This evaluates to 2; ListView requires every view type to lie between 0 and this count minus
     * one.
     */
    private final static int ITEM_TYPE_COUNT = Math.max(ITEM_TYPE_HEADER, ITEM_TYPE_INFO) + 1;

    public RealEstateInfoGroupAdapter(ImageSource _imageSource) {
        mImageSource = _imageSource;

        mItems = new ArrayList<>();
        mItemTypes = new SparseIntArray();
    }

    public void setRealEstateInfoGroups(Context context, List<RealEstateInfoGroup> result) {
        mItems.clear();
        mItemTypes.clear();
        if (result != null) {
            for (RealEstateInfoGroup group : result) {
                // The type is stored under the current size before the item is added, so the key
                // equals the new item's index. For example, the first header goes at 0, its three
                // entries at 1 to 3, and the next header at 4.
                mItemTypes.put(mItems.size(), ITEM_TYPE_HEADER);
                mItems.add(context.getString(group.getGroupNameResource()));

                int count = group.size();
                // Entries are added from last to first, so a group holding a, b, c is shown as c,
                // b, a.
                for (int i = count - 1; i >= 0; --i) {
                    RealEstateInfo realty = group.getRealEstateInfo(i);
                    mItemTypes.put(mItems.size(), ITEM_TYPE_INFO);
                    mItems.add(realty);
                }
            }
        }

        // Calling this even when result is null makes the list show empty after a clear.
        notifyDataSetChanged();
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
        // The id is just the position, so it changes whenever the groups are replaced.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // SparseIntArray.get returns 0 for a missing key, and 0 is ITEM_TYPE_HEADER.
        return mItemTypes.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == ITEM_TYPE_INFO;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);

        View view = null;
        if (type == ITEM_TYPE_HEADER) {
            view = getHeaderView(position, convertView, parent);
        } else if (type == ITEM_TYPE_INFO) {
            view = getInfoView(position, convertView, parent);
        }

        return view;
    }


    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The cast holds because ListView passes back for reuse only views of the same view type.
        TextView view = (TextView) convertView;
        if (view == null)
            view = newHeaderView(parent);

        bindHeaderView(position, view);

        return view;
    }

    private TextView newHeaderView(ViewGroup parent) {
        return (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_header, parent, false);
    }

    private void bindHeaderView(int position, TextView view) {
        String text = (String) getItem(position);
        // A fixed locale keeps the uppercase mapping the same whatever the device locale is.
        text = text.toUpperCase(Locale.US);
        view.setText(text);
    }


    private View getInfoView(int position, View convertView, ViewGroup parent) {
        RealtyListItem view = (RealtyListItem) convertView;
        if (view == null)
            view = newInfoView(parent);

        bindInfoView(position, view);

        return view;
    }


    protected RealtyListItem newInfoView(ViewGroup parent) {
        RealtyListItem itemView = new RealtyListItem(parent.getContext());
        itemView.setBackgroundColor(itemView.getResources().getColor(R.color.base_list_background_color));
        return itemView;
    }

    protected void bindInfoView(int position, RealtyListItem view) {
        RealEstateInfo realty = (RealEstateInfo) getItem(position);

        view.setTitle(realty.title);
        view.setPriceText(realty.price);
        view.setDateCreatedAt(realty.createdAt);

        // The fragment's image source returns a placeholder instead of null, so this normally
        // replaces a recycled row's old image.
        Bitmap bitmap = mImageSource.getBitmapForPosition(this, realty.smallImage, position);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
