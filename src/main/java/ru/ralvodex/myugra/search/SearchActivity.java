/*
 * Hosts the search overlay on a single-fragment screen and sends clicks on search results to the
 * matching detail screens. When the search menu item expands, the calling fragment is remembered
 * and a SearchFragment is added to the activity's fragment container under its tag. Collapsing
 * removes that fragment and brings back the Up arrow. Typed queries are passed to the search
 * fragment, and a chosen suggestion is written back into the caller. Category, subcategory and
 * entity clicks each start a new activity, with the item's id in an extra.
 */
package ru.ralvodex.myugra.search;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.CatalogItemClickListener;
import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.catalog.cards.CardsListActivity;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.subcategories.CategoryActivity;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.IFavoriteType;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.magazine.MagazineScreenActivity;
import ru.ralvodex.myugra.photoreport.PhotoReportScreenActivity;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.utils.Debug;

public abstract class SearchActivity extends SingleFragmentActivity
implements SearchInvokerFragment.OnSearchInvokeListener,
              SearchFragment.OnSearchResultClickListener,
              CatalogItemClickListener {

    /**
     * Set by showSearchFragment, either found by tag or newly created; the query callbacks call
     * into it, so they rely on an earlier expand having set it.
     */
    protected SearchFragment mSearchFragment;
    /**
     * Kept from the last expand so that a clicked suggestion can be written back into that
     * fragment's search field.
     */
    protected SearchInvokerFragment mSearchInvokerFragment;

    protected void showSearchFragment(RealtyFilter realtyFilter, ISearchManager.SearchSource source) {
        Debug.logMessage(this, "showSearchFragment");
        // The Up arrow stays hidden while search is showing, and hideSearchFragment turns it back
        // on.
        getActionBar().setDisplayHomeAsUpEnabled(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by tag first reuses a fragment the manager already holds, for example after
        // the activity is recreated, so repeated expands add only one search fragment.
        mSearchFragment = (SearchFragment) fragmentManager.findFragmentByTag(SearchFragment.TAG);

        if (mSearchFragment == null) {
            mSearchFragment = SearchFragment.newInstance(realtyFilter, source);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(mFragmentContainer.getId(), mSearchFragment, SearchFragment.TAG);
            ft.commit();
        }
    }

    protected void hideSearchFragment() {
        Debug.logMessage(this, "hideSearchFragment");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The isAdded check skips the removal when the fragment was never committed or has already
        // been removed, for example on a collapse with no expand before it.
        if (mSearchFragment != null && mSearchFragment.isAdded()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(mSearchFragment);
            ft.commit();
        }
    }

    @Override
    public void onMenuItemActionExpand(SearchInvokerFragment caller, RealtyFilter realtyFilter, ISearchManager.SearchSource source) {
        mSearchInvokerFragment = caller;
        showSearchFragment(realtyFilter, source);
    }

    @Override
    public void onMenuItemActionCollapse(SearchInvokerFragment caller) {
        hideSearchFragment();
    }

    @Override
    public void onQueryTextChange(SearchInvokerFragment caller, String newQuery) {
        // Live search starts only at three characters, so "ab" is ignored and "abc" sends a
        // request; it also waits until the search fragment is attached.
        if (newQuery.length() >= 3 && mSearchFragment.isAdded())
            mSearchFragment.startSearchRequest(newQuery);
    }

    @Override
    public void onQueryTextSubmit(SearchInvokerFragment caller, String query) {
        // On submit, a query shorter than three characters shows a toast instead of being skipped
        // silently.
        if (query.length() < 3)
            Toast.makeText(this, R.string.toast_too_small_letters, Toast.LENGTH_LONG).show();
        else
            mSearchFragment.startSearchRequest(query);
    }

    @Override
    public void onSuggestionItemClick(SearchFragment caller, String suggestion) {
        mSearchInvokerFragment.setQuery(suggestion);
    }

    @Override
    public void onCategoryClick(BaseFragment caller, Category category) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.CATEGORY_ID", category.id);
        startActivity(intent);
    }

    @Override
    public void onSubCategoryClick(BaseFragment caller, SubCategory subCategory) {
        Intent intent = new Intent(this, CardsListActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.SUBCATEGORY_ID", subCategory.id);
        startActivity(intent);
    }

    @Override
    public void onEntityClick(BaseFragment caller, IFavoriteType baseEntity) {
        final String type = baseEntity.getEntityType();
        final String id = baseEntity.getId();
        // Only a BaseEntity has a parent id; other IFavoriteType objects send null as
        // BASE_PARENT_ID.
        String parentId = baseEntity instanceof BaseEntity ? ((BaseEntity) baseEntity).parentId : null;
        Intent intent = null;
        // The entity type string picks the target screen. Card, magazine and photoreport share the
        // BASE_CARD_ID extra, while estate uses REALTY_ID instead.
        if (type == "card") {
            intent = new Intent(this, CardScreenActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", id);
        }
        else if (type == "magazine") {
            intent = new Intent(this, MagazineScreenActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", id);
        }
        else if (type == "photoreport") {
            intent = new Intent(this, PhotoReportScreenActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", id);
        }
        else if (type == "publication") {
            // A publication screen also needs the kind of publication, so the entity is cast to
            // Publication; this relies on only Publication objects reporting the "publication"
            // type.
            Publication p = (Publication) baseEntity;
            intent = new Intent(this, PublicationScreenActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", id);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.PUBLICATION_TYPE", p.type.toString());
        }
        else if (type == "estate") {
            intent = new Intent(this, RealtyActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.REALTY_ID", id);
        }

        // When no branch matched, intent is still null and the click does nothing.
        if (intent != null) {
            intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_PARENT_ID", parentId);
            startActivity(intent);
        }
    }


}
