/*
 * Picks a catalog category by the id stored in the fragment's arguments, resolves it through the
 * catalog manager's city pack, and shows its children with the plain adapter.
 */
package ru.ralvodex.myugra.catalog.subcategories;

import android.os.Bundle;

import ru.ralvodex.myugra.entities.Category;

/**
 * Фрагмент для отображения дочерних элементов категории
 */
public final class CategoryFragment extends AbsCategoryFragment {


    protected static final String KEY_CATEGORY_ID = "key_category_id";

    public static CategoryFragment newInstance(String categoryId) {
        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(newArgs(categoryId));
        return fragment;
    }

    /**
     * Public, so the arguments bundle can be built without creating the fragment.
     */
    public static Bundle newArgs(String categoryId) {
        Bundle args = new Bundle();
        args.putString(KEY_CATEGORY_ID, categoryId);
        return args;
    }

    @Override
    protected Category extractCategory() {
        String categoryId = getArguments().getString(KEY_CATEGORY_ID);
        // Runs after onAttach has set mCatalogManager. A null result leaves the base class showing
        // an empty list.
        return mCatalogManager.getCityPack().getCategoryById(categoryId);
    }

    @Override
    protected SubCategoriesListAdapter createSubCategoriesListAdapter() {
        return new SubCategoriesListAdapter();
    }

}
