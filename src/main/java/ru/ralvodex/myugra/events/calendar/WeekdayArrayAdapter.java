package ru.ralvodex.myugra.events.calendar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The weekday names above the month grid. The cells are labels only, so none is clickable.
 */
public class WeekdayArrayAdapter extends ArrayAdapter<String> {

    /**
     * @param textViewResourceId a layout whose root is a TextView
     */
    public WeekdayArrayAdapter(Context context, int textViewResourceId, List<String> weekdays) {
        super(context, textViewResourceId, weekdays);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // A compact centered label, whatever list item layout was given.
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getContext().getResources().getDisplayMetrics());
        view.setPadding(0, padding, 0, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return view;
    }
}
