/*
 * Backs a ListView of categories with its own list, showing each category's name in a one-line
 * TextView row and taking new contents through setCategories.
 */
package ru.ralvodex.myugra.catalog.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.Category;

/**
 * Adapter for {@link android.widget.ListView} that shows categories list
 */
public final class CategoriesListAdapter extends BaseAdapter {
    /**
     * A copy the adapter owns, so later changes to the caller's list do not show up here; a null
     * list leaves it empty.
     */
    private final List<Category> mCategories;


    public CategoriesListAdapter() {
        this(null);
    }

    public CategoriesListAdapter(List<Category> list) {
        mCategories = new ArrayList<>();
        if (list != null) {
            mCategories.addAll(list);
        }
    }

    public void setCategories(List<Category> list) {
        mCategories.clear();
        if (list != null) {
            mCategories.addAll(list);
        }
        // Tells the attached list to redraw after the contents are replaced.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public Category getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are cast straight to TextView, so the root of simple_list_item must be a
        // TextView.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = newView(parent);
        }
        bindView(position, view);
        return view;
    }

    private TextView newView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return 
                (TextView) inflater.inflate(R.layout.simple_list_item, parent, false);
    }

    private void bindView(int position, TextView view) {
        Category category = getItem(position);
        view.setText(category.name);
    }
}
