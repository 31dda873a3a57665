/*
 * Refills the shared item and item-type collections with real estate entries from an untyped
 * search result and renders every position as a realty row.
 */
package ru.ralvodex.myugra.search;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.ralvodex.myugra.entities.RealEstateInfo;

public final class SearchRealtyResultAdapter extends AbsSearchResultAdapter {

    private static final int ITEM_TYPE_REALTY = 0;

    public SearchRealtyResultAdapter(ISearchResultAdapterListener listener) {
        super(listener);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setSearchResult(Object searchResult) {
        // The cast is unchecked: a non-List throws ClassCastException here, while a list of some
        // other element type fails only when each element is read in the loop.
        List<RealEstateInfo> realties = (List<RealEstateInfo>) searchResult;
        // Both collections are cleared before refilling, so a null result leaves the adapter empty
        // rather than showing stale rows.
        mItems.clear();
        mItemTypes.clear();
        if (realties != null) {
            int size = realties.size();
            for (int i = 0; i < size; ++i) {
                RealEstateInfo realty = realties.get(i);
                mItems.add(realty);
                // Every position gets the same single type, so the type for position i is always
                // the realty type.
                mItemTypes.append(i, ITEM_TYPE_REALTY);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRealtyView(position, convertView, parent);
    }
}
