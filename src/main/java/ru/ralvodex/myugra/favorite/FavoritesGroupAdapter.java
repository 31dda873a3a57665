/*
 * Flattens a list of FavoritesGroup objects into one ListView sequence in which each group
 * contributes a header string followed by its entities. mItems holds the rows and mItemTypes maps
 * each position to one of three view types. getView uses that type to choose the header, general
 * entity or realty row builder. setFavoritesGroups fills the adapter by rebuilding both
 * structures, then notifies the list.
 */
package ru.ralvodex.myugra.favorite;

import android.content.Context;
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
import ru.ralvodex.myugra.base.list.BaseEntityListItem;
import ru.ralvodex.myugra.entities.FavoritesGroup;
import ru.ralvodex.myugra.entities.IFavoriteType;
import ru.ralvodex.myugra.image.DefaultImageNetworkClient;
import ru.ralvodex.myugra.realty.type.RealtyListItem;

public final class FavoritesGroupAdapter extends BaseAdapter {

    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_INFO = 1;
    private static final int ITEM_TYPE_REALTY = 2;
    private static final int ITEM_TYPE_COUNT = 3;
    /**
     * Background for entity rows; a value of 0 or below leaves the row's background unchanged.
     */
    protected int mCardItemBgResource = 0;
    private final List<Object> mItems;
    /**
     * Keyed by list position. Every index in mItems gets an entry, so the SparseIntArray default
     * of 0, the header type, is never relied on within range.
     */
    private final SparseIntArray mItemTypes;

    public FavoritesGroupAdapter() {
        this(R.color.base_list_background_color);
    }

    public FavoritesGroupAdapter(int itemBgResource) {
        mCardItemBgResource = itemBgResource;
        mItems = new ArrayList<Object>();
        mItemTypes = new SparseIntArray();
    }

    /**
     * Example: a cards group with two entities followed by the real-estate group with one gives
     * header at 0, info at 1 and 2, header at 3 and realty at 4, for a count of 5. A null list
     * leaves the adapter empty but still notifies.
     */
    public void setFavoritesGroups(Context context, List<FavoritesGroup> favoritesGroups) {
        mItems.clear();
        mItemTypes.clear();
        if (favoritesGroups != null) {
            for (FavoritesGroup group : favoritesGroups) {
                // The type is recorded at mItems.size() before the add, which is the index the new
                // row will take.
                mItemTypes.put(mItems.size(), ITEM_TYPE_HEADER);
                mItems.add(context.getString(group.getGroupNameResource()));

                int itemType;
                // Realty rows are chosen by the group's name resource alone; every other group
                // uses the general entity row.
                if (group.getGroupNameResource() == R.string.real_estate) {
                    itemType = ITEM_TYPE_REALTY;
                } else {
                    itemType = ITEM_TYPE_INFO;
                }

                int groupSize = group.size();
                for (int i = 0; i < groupSize; i++) {
                    IFavoriteType entity = group.getEntity(i);
                    mItemTypes.put(mItems.size(), itemType);
                    mItems.add(entity);
                }
            }
        }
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
        // Ids are plain positions, so they change whenever the groups are reset.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of type constants, because ListView expects every view
        // type to lie between 0 and this count minus one.
        return ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return mItemTypes.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked; only entity rows can.
        return getItemViewType(position) == ITEM_TYPE_INFO || getItemViewType(position) == ITEM_TYPE_REALTY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        int itemType = getItemViewType(position);
        if (itemType == ITEM_TYPE_HEADER) {
            view = getHeaderView(position, convertView, parent);
        } else if (itemType == ITEM_TYPE_INFO) {
            view = getInfoView(position, convertView, parent);
        } else if (itemType == ITEM_TYPE_REALTY) {
            view = getInfoViewRealty(position, convertView, parent);
        }
        return view;
    }

    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The cast relies on ListView recycling only views of the same type that getItemViewType
        // reported.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = newHeaderView(parent);
        }
        bindHeaderView(position, view);
        return view;
    }

    private TextView newHeaderView(ViewGroup parent) {
        return (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_list_header, parent, false);
    }

    private void bindHeaderView(int position, TextView view) {
        String text = (String) getItem(position);
        // Headers appear in upper case using Locale.US rules, whatever the device locale is.
        text = text.toUpperCase(Locale.US);
        view.setText(text);
    }

    private View getInfoView(int position, View convertView, ViewGroup parent) {
        BaseEntityListItem view = (BaseEntityListItem) convertView;
        if (view == null) {
            view = newInfoView(parent);
        }
        bindInfoView(position, view);
        return view;
    }

    private View getInfoViewRealty(int position, View convertView, ViewGroup parent) {
        RealtyListItem view = (RealtyListItem) convertView;
        if (view == null) {
            view = newViewRealty(parent);
        }
        bindInfoViewRealty(position, view);
        return view;
    }

    private RealtyListItem newViewRealty(ViewGroup parent) {
        return new RealtyListItem(parent.getContext());
    }

    protected void bindInfoViewRealty(int position, RealtyListItem view) {
        IFavoriteType element = (IFavoriteType) getItem(position);

        view.setTitle(element.getTitle());
        view.setPriceText(element.getPrice());

        // When no background is set, a recycled row keeps whatever background it already had.
        if (mCardItemBgResource > 0) {
            view.setBackgroundResource(mCardItemBgResource);
        }

        view.setDateCreatedAt(element.getCreateAt());

        String url = DefaultImageNetworkClient.getImgUrl(element.getImg(), false);
        view.setImage(url);
    }

    protected BaseEntityListItem newInfoView(ViewGroup parent) {
        return new BaseEntityListItem(parent.getContext());
    }

    protected  void bindInfoView(int position, BaseEntityListItem view) {
        IFavoriteType element = (IFavoriteType) getItem(position);
        view.setTitle(element.getTitle());
        String text = element.getDetailInfoText();
        if (text != null) {
            // Long details are cut to the first 100 characters, so a 150-character text shows 100;
            // a null text shows as an empty string.
            if (text.length() > 100) {
                text = text.substring(0, 100);
            }
            view.setDetailedText(text);
        } else {
            view.setDetailedText("");
        }

        if (mCardItemBgResource > 0) {
            view.setBackgroundResource(mCardItemBgResource);
        }

        String url = DefaultImageNetworkClient.getImgUrl(element.getImg(), false);
        view.setImage(url);
    }

}
