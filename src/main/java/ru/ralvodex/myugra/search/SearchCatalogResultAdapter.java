/*
 * Flattens a catalog search result into one list: categories first, then subcategories, then
 * cards, and records each position's row type as the item is appended. getView picks the row
 * builder from that type. Categories and subcategories reuse or inflate a plain text row from a
 * shared layout, while cards go to getCardView.
 */
package ru.ralvodex.myugra.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.SearchCatalogResult;
import ru.ralvodex.myugra.entities.SubCategory;

public final class SearchCatalogResultAdapter extends AbsSearchResultAdapter {

    public static final int ITEM_TYPE_CATEGORY = 0;
    public static final int ITEM_TYPE_SUBCATEGORY = 1;
    public static final int ITEM_TYPE_CARD = 2;

    /**
     * Only the array's length is used here, which gives the list three view types that it recycles
     * separately.
     */
    private static final int[] ITEM_TYPES = {ITEM_TYPE_CATEGORY, ITEM_TYPE_SUBCATEGORY, ITEM_TYPE_CARD};

    public SearchCatalogResultAdapter(ISearchResultAdapterListener resultAdapterListener) {
        super(resultAdapterListener);
    }

    @Override
    public void setSearchResult(Object searchResult) {
        SearchCatalogResult result = (SearchCatalogResult) searchResult;
        // The item list and the position-to-type map are cleared together so they stay aligned; a
        // null result leaves the list empty but still notifies it.
        mItems.clear();
        mItemTypes.clear();
        if (result != null) {
            List<Category> categories = result.copyCategories();
            for (int i = 0, size = categories.size(); i < size; i++) {
                Category item = categories.get(i);
                // Each type is stored under the index its item is about to take, which is
                // mItems.size() before the add. For example, with 2 categories and then 1
                // subcategory, the subcategory's type is stored under key 2.
                mItemTypes.put(mItems.size(), ITEM_TYPE_CATEGORY);
                mItems.add(item);
            }

            List<SubCategory> subcategories = result.copySubCategories();
            for (int i = 0, size = subcategories.size(); i < size; i++) {
                SubCategory item = subcategories.get(i);
                mItemTypes.put(mItems.size(), ITEM_TYPE_SUBCATEGORY);
                mItems.add(item);
            }

            List<BaseEntity> cards = result.copyCards();
            for (int i = 0, size = cards.size(); i < size; i++) {
                BaseEntity item = cards.get(i);
                mItemTypes.put(mItems.size(), ITEM_TYPE_CARD);
                mItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPES.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        // The view type chooses the builder, and the list passes back a recycled row only from the
        // same type, so the casts inside each builder match the row.
        int type = getItemViewType(position);
        if (type == ITEM_TYPE_CATEGORY)
            result = getCategoryView(position, convertView, parent);
        else if (type ==ITEM_TYPE_SUBCATEGORY )
            result = getSubcategoryView(position, convertView, parent);
        else if (type ==ITEM_TYPE_CARD )
            result = getCardView(position, convertView, parent);

        return result;
    }

    private View getCategoryView(int position, View convertView, ViewGroup parent) {
        // convertView can be cast straight to TextView because only category rows, which are text
        // rows, are recycled into this builder.
        TextView simpleTextView = (TextView) convertView;
        if (simpleTextView == null)
            simpleTextView = newSimpleTextView(parent);
        bindCategoryView(position, simpleTextView);
        return simpleTextView;
    }

    private TextView newSimpleTextView(ViewGroup parent) {
        // Inflating with the parent but with attachToRoot false gives the row the parent's layout
        // params without adding it; the list adds the row itself.
        return (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_list_item, parent, false);
    }

    private void bindCategoryView(int position, TextView view) {
        // This cast relies on setSearchResult having stored a Category at every position whose
        // type is ITEM_TYPE_CATEGORY.
        Category category = (Category) getItem(position);
        view.setText(category.name);
    }

    public View getSubcategoryView(int position, View convertView, ViewGroup parent) {
        TextView simpleTextView = (TextView) convertView;
        if (simpleTextView == null)
            simpleTextView = newSimpleTextView(parent);
        bindSubcategoryView(position, simpleTextView);
        return simpleTextView;
    }

    private void bindSubcategoryView(int position, TextView view) {
        // Subcategory positions hold SubCategory objects, and their text comes from getName rather
        // than from a field.
        SubCategory subCategory = (SubCategory) getItem(position);
        view.setText(subCategory.getName());
    }
}
