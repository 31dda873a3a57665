/*
 * Supplies the rows of an estate-type menu: position 0 is a fixed entry that leads to the user's
 * realty applications, and each entry copied from RealtyEnumNames.ESTATE_TYPES follows it. The
 * constructor builds the typed catalog list once. getCount, getItem and getItemViewType all shift
 * positions by FIRST_CATALOG_POSITION, so the fixed row never indexes that list. getView reuses or
 * inflates a TextView, and bindView picks its label from the row kind.
 */
package ru.ralvodex.myugra.realty.types;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.RealEstateInfo.EstateType;
import ru.ralvodex.myugra.entities.RealtyEnumNames;

public final class EstateTypesAdapter extends BaseAdapter {

    // Position 0 holds the "my realty applications" item, catalog entries follow it
    private static final int FIRST_CATALOG_POSITION = 1;
    public static final int ITEM_TYPE_MY_REALTY_APPLICATIONS = 0;
    public static final int ITEM_TYPE_CATALOG = 1;
    /**
     * Derived from the two view type ids, so max(0, 1) + 1 = 2 types; getViewTypeCount must report
     * this for ListView recycling to accept both ids.
     */
    private static final int ITEM_TYPE_COUNT = Math.max(ITEM_TYPE_MY_REALTY_APPLICATIONS, ITEM_TYPE_CATALOG) + 1;

    private final List<RealtyEnumNames.EnumName<EstateType>> mEstateTypes = new ArrayList<>();

    public EstateTypesAdapter() {
        // ESTATE_TYPES yields entries with a wildcard value type, so each one is rebuilt with its
        // value cast to EstateType; an entry holding any other type throws ClassCastException
        // here.
        for (RealtyEnumNames.EnumName<?> type : RealtyEnumNames.ESTATE_TYPES) {
            final RealtyEnumNames.EnumName<EstateType> correctName =
                    new RealtyEnumNames.EnumName<>((EstateType) type.value, type.nameResId);
            mEstateTypes.add(correctName);
        }
    }

    @Override
    public int getCount() {
        return mEstateTypes.size() + FIRST_CATALOG_POSITION;
    }

    @Override
    public RealtyEnumNames.EnumName<EstateType> getItem(int position) {
        // Example: position 3 maps to list index 2, while position 0 returns null, so callers must
        // check the view type before using the result.
        return position >= FIRST_CATALOG_POSITION
                ? mEstateTypes.get(position - FIRST_CATALOG_POSITION)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return position < FIRST_CATALOG_POSITION ? ITEM_TYPE_MY_REALTY_APPLICATIONS : ITEM_TYPE_CATALOG;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view;
        if (convertView != null) {
            // Both view types inflate the same TextView layout, so any recycled view can be cast
            // and rebound whatever its type.
            view = (TextView) convertView;
        } else {
            view = newView(parent);
        }
        bindView(position, view);
        return view;
    }

    private TextView newView(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (TextView) inflater.inflate(R.layout.simple_list_item, parent, false);
    }

    private void bindView(int position, TextView view) {
        final int nameResId;
        final int type = getItemViewType(position);
        if (type == ITEM_TYPE_MY_REALTY_APPLICATIONS) {
            nameResId = R.string.my_realty_applications;
        } else {
            final RealtyEnumNames.EnumName<EstateType> estateType = getItem(position);
            nameResId = estateType.nameResId;
        }
        view.setText(nameResId);
    }
}
