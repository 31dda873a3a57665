/*
 * Holds its own list of subcategories and shows each one as a single text row, reusing recycled
 * rows. getView calls newView only when there is no recycled view and then always calls bindView.
 * Subclasses change row text by overriding bindView and row creation by overriding newView.
 */
package ru.ralvodex.myugra.catalog.subcategories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.SubCategory;

/**
 * Адаптер для отображения дочерних элементов категории
 */
public class SubCategoriesListAdapter extends BaseAdapter {

    /**
     * Final and owned by the adapter. Callers' lists are copied in with addAll, so later changes
     * to those lists do not reach the adapter.
     */
    private final List<SubCategory> mSubCategories = new ArrayList<>();


    public SubCategoriesListAdapter() {
        this(null);
    }

    public SubCategoriesListAdapter(List<SubCategory> subCategories) {
        // A null list gives an empty adapter.
        if (subCategories != null) mSubCategories.addAll(subCategories);
    }

    /**
     * Устанавливает объекты для отображения
     * @param subCategories объекты для отображения
     */
    public void setSubCategories(List<SubCategory> subCategories) {
        // A null argument leaves the adapter empty; notifyDataSetChanged then makes the list
        // redraw with the new contents.
        mSubCategories.clear();
        if (subCategories != null) mSubCategories.addAll(subCategories);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mSubCategories.size();
    }

    @Override
    public SubCategory getItem(int position) {
        return mSubCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the contents are replaced.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes every recycled view came from newView and is a TextView.
        TextView view = (TextView) convertView;
        if (view == null) view = newView(parent);
        bindView(position, view);
        return view;
    }

    protected TextView newView(ViewGroup parent) {
        // The root of the inflated layout must be a TextView, or this cast fails.
        return (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_list_item, parent, false);
    }

    protected void bindView(int position, TextView view) {
        SubCategory subCategory = getItem(position);
        view.setText(subCategory.getName());
    }

}
