/*
 * Base screen for entity lists that hosts one list fragment supplied by the subclass. On creation
 * it looks the fragment up by the subclass's tag and adds a new one to the inherited container
 * only when none is found.
 */
package ru.ralvodex.myugra.base.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.CatalogItemClickListener;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.search.SearchActivity;

public abstract class BaseEntityListActivity<T extends BaseEntity> extends SearchActivity implements
        CatalogItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        String tag = getFragmentScreenTag();
        // After a configuration change the fragment manager restores the fragment under the same
        // tag, so this lookup keeps a second copy from being added on top of it.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createFragmentScreenInstance();
            FragmentTransaction tr = fm.beginTransaction();
            tr.add(mFragmentContainer.getId(), fragment, tag);
            tr.commit();
        }
    }

    protected abstract BaseEntityListFragment<T> createFragmentScreenInstance();

    protected abstract String getFragmentScreenTag();

    protected abstract Class<?> getDetailedActivityClass();
}
