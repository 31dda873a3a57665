/*
 * Shows a category shared by all cities, found in the city pack by a prefix key taken from the
 * arguments. Its adapter labels each subcategory with the name of the city it belongs to, and
 * looks that city up through the catalog manager at bind time.
 */
package ru.ralvodex.myugra.catalog.subcategories;

import android.os.Bundle;
import android.widget.TextView;

import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.SubCategory;

/**
 * Фрагмент для отображения дочерних элементов общей (во всех городах)
 * категории
 */
public final class CommonCategoryFragment extends AbsCategoryFragment {

    protected static final String KEY_CATEGORY_PREFIX_KEY = "key_category_prefix_key";


    public static CommonCategoryFragment newInstance(String prefixKey) {
        CommonCategoryFragment fragment = new CommonCategoryFragment();
        fragment.setArguments(newArgs(prefixKey));
        return fragment;
    }

    public static Bundle newArgs(String prefixKey) {
        Bundle args = new Bundle();
        args.putString(KEY_CATEGORY_PREFIX_KEY, prefixKey);
        return args;
    }


    @Override
    protected Category extractCategory() {
        String prefixKey = getArguments().getString(KEY_CATEGORY_PREFIX_KEY);
        return mCatalogManager.getCityPack().findCommonCategoryByPrefixKey(prefixKey);
    }

    @Override
    protected SubCategoriesListAdapter createSubCategoriesListAdapter() {
        // The adapter is an inner, non-static class, so bindView can reach the fragment's
        // mCatalogManager.
        return new CommonCategoryFragment.CommonSubcategoriesListAdapter();
    }

    public class CommonSubcategoriesListAdapter extends SubCategoriesListAdapter {

        /**
         * The first placeholder is the subcategory name and the second is the city name, so
         * "Cafes" in "Town" gives "Cafes - Town".
         */
        private static final String sSubcategoryNameFormat = "%s - %s";

        @Override
        protected void bindView(int position, TextView view) {
            SubCategory subCategory = getItem(position);
            // The city is looked up for every bound row. An unknown cityId gives null, and the row
            // then shows the bare subcategory name.
            City parentCity = mCatalogManager.getCityPack().findCityById(subCategory.cityId);
            view.setText(parentCity == null
                    ? subCategory.getName()
                    : String.format(sSubcategoryNameFormat, subCategory.getName(), parentCity.name));
        }
    }

}
