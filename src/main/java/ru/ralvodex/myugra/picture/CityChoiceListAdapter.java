package ru.ralvodex.myugra.picture;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.City;

/**
 * Rows of the city choice dialog: one city name a row.
 */
public class CityChoiceListAdapter extends BaseAdapter {

    /**
     * A copy of the callers' list, so positions match the list handed in.
     */
    private final List<City> mCities = new ArrayList<>();

    public CityChoiceListAdapter(List<City> cities) {
        if (cities != null) mCities.addAll(cities);
    }

    /**
     * Replaces the cities shown; null clears the list.
     */
    public void updateCities(List<City> cities) {
        mCities.clear();
        if (cities != null) mCities.addAll(cities);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCities.size();
    }

    @Override
    public City getItem(int position) {
        return mCities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of city_choice_list_item is a TextView, as ArrayAdapters elsewhere need it.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.city_choice_list_item, parent, false);
        }
        view.setText(getItem(position).name);
        return view;
    }
}
