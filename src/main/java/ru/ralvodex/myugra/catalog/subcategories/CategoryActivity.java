/*
 * Hosts a CategoryFragment for the category id passed in EXTRA_CATEGORY_ID and places it in the
 * container provided by the inherited search activity.
 */
package ru.ralvodex.myugra.catalog.subcategories;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.search.SearchActivity;

/**
 * Активность для отображения дочерних элементов категории
 */
public final class CategoryActivity extends SearchActivity {

    public static final String EXTRA_CATEGORY_ID = "ru.ralvodex.myugra.intent.extra.CATEGORY_ID";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is created only on first launch and two fragments never stack in the container.
        AbsCategoryFragment fragment = (AbsCategoryFragment) fragmentManager.findFragmentByTag(AbsCategoryFragment.TAG);
        if (fragment == null) {
            // A missing extra gives a null id, which is passed on unchanged.
            String categoryId = getIntent().getStringExtra(EXTRA_CATEGORY_ID);
            fragment = CategoryFragment.newInstance(categoryId);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(mFragmentContainer.getId(), fragment, AbsCategoryFragment.TAG);
            ft.commit();
        }
    }
}
