/*
 * Supplies list rows for realty entries. It keeps its own list of the non-archived entries from
 * the input, in reverse order, and binds the entry at each position into a RealtyListItem.
 * setRealtyList replaces the contents and notifies observers so the list view redraws. The list
 * view may pass back a row to reuse; each row, new or reused, gets its title, price, creation
 * date, optional background and small-image URL set again.
 */
package ru.ralvodex.myugra.realty.type;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.image.DefaultImageNetworkClient;

public class RealtyAdapter extends BaseAdapter {

    /**
     * Row background resource; it is applied only when greater than 0, so 0 leaves each row's
     * layout background as it is.
     */
    protected int mCardItemBgResource = 0;

    private final List<RealEstateInfo> mRealtyList = new ArrayList<>();

    /**
     * A null list leaves the adapter empty, which the fragment relies on when it creates the
     * adapter before any data has loaded.
     */
    public RealtyAdapter(List<RealEstateInfo> realtyList, int cardItemBgResource) {
        setRealtyWithoutArchived(realtyList);
        this.mCardItemBgResource = cardItemBgResource;
    }

    public RealtyAdapter(List<RealEstateInfo> realtyList) {
        this(realtyList, R.color.base_list_background_color);
    }

    public void setRealtyList(List<RealEstateInfo> realty) {
        // setRealtyWithoutArchived only adds entries, so the old ones must be removed first or
        // they would stay in the list.
        mRealtyList.clear();
        setRealtyWithoutArchived(realty);
        notifyDataSetChanged();
    }

    // Skips archived entries; the rest are stored in reverse order
    private void setRealtyWithoutArchived(List<RealEstateInfo> realtys){
        if (realtys!=null)
        for (RealEstateInfo realty : realtys){
            if (!realty.archived){
                // Example: input [A, B (archived), C] is stored as [C, A].
                mRealtyList.add(0, realty);
            }
        }
    }

    @Override
    public int getCount() {
        return mRealtyList.size();
    }

    @Override
    public RealEstateInfo getItem(int position) {
        return mRealtyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not follow an entry after setRealtyList changes the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes any recycled view came from this adapter.
        RealtyListItem result = (RealtyListItem)convertView;
        if (null == result) {
            result = newView(parent);
        }
        bindInfoView(position, result);
        return result;
    }

    private RealtyListItem newView(ViewGroup parent) {
        return new RealtyListItem(parent.getContext());
    }

    protected void bindInfoView(int position, RealtyListItem infoView) {
        RealEstateInfo info = mRealtyList.get(position);
        infoView.setTitle(info.title);
        infoView.setPriceText(info.price);
        // The default constructor passes a color resource id, so this check also covers that case.
        if (mCardItemBgResource>0){
            infoView.setBackgroundResource(mCardItemBgResource);
        }
        infoView.setDateCreatedAt(info.createdAt);
        String url = DefaultImageNetworkClient.getImgUrl(info.smallImage, false);
        infoView.setImage(url);
    }
}
