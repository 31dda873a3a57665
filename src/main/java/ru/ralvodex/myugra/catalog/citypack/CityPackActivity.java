/*
 * Hosts the main city-pack screen, which has a side drawer menu and one swappable content fragment
 * in the center, starting with the picture of the day. The activity listens to all of its
 * fragments and turns their callbacks into progress-bar toggles, fragment swaps through
 * setupMainFragment, or launches of detail activities with string-keyed intent extras. The action
 * bar background shares one alpha value: the picture screen keeps it transparent, other screens
 * keep it opaque, and sliding the drawer can only raise it above that baseline. Searching overlays
 * a SearchFragment and keeps the drawer locked closed until the search view collapses.
 */
package ru.ralvodex.myugra.catalog.citypack;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.MainActivity;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsManager;
import ru.ralvodex.myugra.base.BaseActivity;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.CatalogItemClickListener;
import ru.ralvodex.myugra.cache.ICacheManager;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.catalog.cards.CardsListActivity;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.subcategories.CategoryActivity;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.IFavoriteType;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.magazine.MagazineScreenActivity;
import ru.ralvodex.myugra.menu.DrawerMenuFragment;
import ru.ralvodex.myugra.menu.FragmentConstructorArgs;
import ru.ralvodex.myugra.menu.IDrawerMenuAnalyticsPlugin;
import ru.ralvodex.myugra.menu.MenuItemUtils;
import ru.ralvodex.myugra.photoreport.PhotoReportScreenActivity;
import ru.ralvodex.myugra.picture.CityChoiceDialogFragment;
import ru.ralvodex.myugra.picture.PictureOfTheDayFragment;
import ru.ralvodex.myugra.profile.EditEmailCombineFragment;
import ru.ralvodex.myugra.profile.EditPasswordFragment;
import ru.ralvodex.myugra.profile.EditUserInfoFragment;
import ru.ralvodex.myugra.profile.LoadAvatarFragment;
import ru.ralvodex.myugra.profile.LoginActivity;
import ru.ralvodex.myugra.profile.ProfileFragment;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.realty.my.MyRealtyApplicationsActivity;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.realty.type.RealtyListActivity;
import ru.ralvodex.myugra.realty.types.EstateTypesFragment;
import ru.ralvodex.myugra.search.ISearchManager;
import ru.ralvodex.myugra.search.SearchFragment;
import ru.ralvodex.myugra.search.SearchInvokerFragment;
import ru.ralvodex.myugra.settings.SettingsFragment;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;

public final class CityPackActivity extends BaseActivity implements CatalogItemClickListener,
        EstateTypesFragment.OnEstateTypeClickListener, PictureOfTheDayFragment.OnEventListener,
        SettingsFragment.OnLogoutListener, DrawerMenuFragment.OnEventListener,
        SearchInvokerFragment.OnSearchInvokeListener, SearchFragment.OnSearchResultClickListener,
        CityChoiceDialogFragment.OnEventListener, EditEmailCombineFragment.OnEventListener,
        EditUserInfoFragment.OnEventListener, EditPasswordFragment.OnEventListener,
        LoadAvatarFragment.OnEventListener {

    /**
     * Obtained from the application in onCreate; used on exit to drop the cached picture of the
     * day.
     */
    private ICacheManager mCacheManager;
    private ICatalogManager mCatalogManager;

    /**
     * Looked up by id from the analytics manager and notified each time the drawer finishes
     * opening.
     */
    private IDrawerMenuAnalyticsPlugin mDrawerMenuAnalyticsPlugin;

    private DrawerLayout mDrawerLayout;
    private DrawerMenuFragment mDrawerMenuFragment;
    /**
     * Set as the drawer listener, so it receives the slide, open and close events that drive the
     * action bar fade and the analytics call.
     */
    private CityPackDrawerToggle mActionBarDrawerToggle;

    /**
     * Shown on every content screen except the picture of the day, where it is hidden so the
     * transparent action bar lies over the picture.
     */
    private View mActionBarOverlayView;
    /**
     * Single background drawable owned by the action bar; every alpha change goes through
     * setActionBarAlpha on this instance.
     */
    private Drawable mActionBarBgDrawable;
    /**
     * Baseline alpha in [0,1] for the current screen, written only when setActionBarAlpha is
     * called with fromMainScreen true; drawer slides compare against it but never change it.
     */
    private float mActionBarAlpha;

    // re-applies the action bar background whenever the drawable invalidates itself
    // (registered only for API < 17)
    private Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            // Re-sets the same drawable as the background so the action bar redraws with its new
            // alpha.
            getActionBar().setBackgroundDrawable(who);
        }
        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }
        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };

    /**
     * Covers the whole screen until the drawer menu fragment reports it is ready; then it is
     * hidden and the drawer layout is shown.
     */
    private ProgressBar mOuterProgressBar;
    private ViewGroup mFragmentContainer;
    /**
     * Inner progress shown in place of the content container while a fragment loads or runs an
     * operation.
     */
    private ProgressBar mProgressBar;

    // searching
    private SearchInvokerFragment mSearchInvokerFragment;
    /**
     * Non-null only after the search view has been expanded at least once; callers also check
     * isAdded because the fragment is removed on collapse.
     */
    private SearchFragment mSearchFragment;

    /**
     * Maximum drawable alpha; it maps the [0,1] range of setActionBarAlpha onto 0..255.
     */
    private static final int sAlphaTopLevel = 255;
    /**
     * Wall-clock time of the last back press; it starts at 0, so the first press always falls
     * outside the window.
     */
    private long mBackPressedTime;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final int sTimeForDoubleBackPressed = 2000;

    private CityChoiceDialogFragment mCityChoiceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must implement IManagerFactory; every manager used here comes
        // from it.
        IManagerFactory managerFactory = (IManagerFactory) getApplication();
        IAnalyticsManager analyticsManager = managerFactory.getAnalyticsManager();
        mCacheManager = managerFactory.getCacheManager();
        mCatalogManager = managerFactory.getCatalogManager();
        mDrawerMenuAnalyticsPlugin = (IDrawerMenuAnalyticsPlugin)
                analyticsManager.getPluginById(R.id.drawer_menu_analytics_plugin);
        // The layout must be set before any findViewById call below, otherwise they return null.
        setContentView(R.layout.city_pack_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mOuterProgressBar = (ProgressBar) findViewById(R.id.outer_progress_bar);
        mFragmentContainer = (ViewGroup) findViewById(R.id.content_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mActionBarOverlayView = findViewById(R.id.action_bar_overlay_view);
        // The toggle needs the drawer layout, so it is created after the lookups;
        // customizeActionBar then relies on the action bar the layout provides.
        mActionBarDrawerToggle = new CityPackDrawerToggle(mDrawerLayout);
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        customizeActionBar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // After a configuration change the fragment manager restores fragments by tag, so new ones
        // are created only when the lookup fails; this avoids stacking duplicates in the
        // containers.
        PictureOfTheDayFragment pictureFragment = (PictureOfTheDayFragment)
                fragmentManager.findFragmentByTag(PictureOfTheDayFragment.TAG);
        if (pictureFragment == null) {
            PictureOfTheDayFragment newPictureFragment = new PictureOfTheDayFragment();
            ft.replace(R.id.content_container, newPictureFragment, PictureOfTheDayFragment.TAG);
        }
        mDrawerMenuFragment = (DrawerMenuFragment)
                fragmentManager.findFragmentByTag(DrawerMenuFragment.TAG);
        if (mDrawerMenuFragment == null) {
            mDrawerMenuFragment = new DrawerMenuFragment();
            ft.add(R.id.drawer_menu_container, mDrawerMenuFragment, DrawerMenuFragment.TAG);
        }
        // One commit covers both the content and drawer fragments; if both were restored, the
        // transaction is empty.
        ft.commit();

        // A restored dialog instance is reused so that showOrHideCityChoiceFragment toggles the
        // one that may already be on screen.
        mCityChoiceFragment = (CityChoiceDialogFragment)
                fragmentManager.findFragmentByTag(CityChoiceDialogFragment.TAG);
        if (mCityChoiceFragment == null) {
            mCityChoiceFragment = new CityChoiceDialogFragment();
        }

        // Content stays hidden until a fragment calls onFragmentReady or onOperationFinish.
        showProgressOnViews();
        showChooseCityFirstStart();
    }

    /**
     * Shows the city choice dialog once. The flag defaults to true and is written false right
     * after the dialog is shown, so later launches skip it.
     */
    private void showChooseCityFirstStart() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstStart = pref.getBoolean("ru.ralvodex.myugra.preference.FIRST_START_APP", true);
        if (isFirstStart) {
            mCityChoiceFragment.show(getSupportFragmentManager(), CityChoiceDialogFragment.TAG);
            // The commit happens synchronously, so the flag is already stored if the process dies
            // right after the first start.
            pref.edit().putBoolean("ru.ralvodex.myugra.preference.FIRST_START_APP", false).commit();
        }
    }

    private void customizeActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // fade content during sliding the drawer
        mActionBarBgDrawable = getResources().getDrawable(R.drawable.actionbar_bg);
        actionBar.setBackgroundDrawable(mActionBarBgDrawable);
        // Below API 17 the drawable gets mDrawableCallback, so each invalidation caused by
        // setAlpha re-sets the action bar background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mActionBarBgDrawable.setCallback(mDrawableCallback);
        }
        // Starts fully transparent because the first content fragment is the picture of the day.
        setActionBarAlpha(0, true);
    }

    /** Sets the transparency of the action bar background
     * @param alpha range: [0,1]
     * */
    private void setActionBarAlpha(float alpha, boolean fromMainScreen) {
        if (fromMainScreen) {
            mActionBarAlpha = alpha;
        }
        int newAlpha = (int) (alpha * sAlphaTopLevel);
        mActionBarBgDrawable.setAlpha(newAlpha);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mActionBarDrawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Close only on double back pressed
        if (mBackPressedTime + sTimeForDoubleBackPressed > System.currentTimeMillis()) {
            // Clears the cached picture of the day before the activity is closed.
            mCacheManager.clearCachePictureOfTheDay();
            super.onBackPressed();
        } else {
            mToastManager.showToast(R.string.exit_text, Toast.LENGTH_SHORT);
        }
        // Updated on every press, including the exiting one, so each press opens a fresh window.
        mBackPressedTime = System.currentTimeMillis();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event.
        result = mActionBarDrawerToggle.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onFragmentReady(BaseFragment sender) {
        // Shows the container and hides the inner progress that was shown by onCreate,
        // setupMainFragment or an operation start.
        hideProgressOnViews();
    }

    @Override
    public void onUnrecoverableError(BaseFragment sender) {
        // Only the progress bar is hidden; the container keeps whatever visibility it had, so it
        // may stay gone.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onOperationStart(BaseFragment sender, boolean hideContent) {
        mProgressBar.setVisibility(View.VISIBLE);
        // When hideContent is false the progress bar appears over the still visible content.
        if (hideContent) {
            mFragmentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOperationFinish(BaseFragment sender, boolean success, boolean canFinish) {
        hideProgressOnViews();
    }

    @Override
    public void onCategoryClick(BaseFragment sender, Category category) {
        startCategoryActivity(category.id);
    }

    @Override
    public void onSubCategoryClick(BaseFragment sender, SubCategory subCategory) {
        startSubCategoryActivity(subCategory.id);
    }

    @Override
    public void onEntityClick(BaseFragment sender, IFavoriteType entity) {
        // Dispatches on the entity type string to one detail screen. A type matching none of the
        // branches starts nothing.
        String type = entity.getEntityType();
        String id = entity.getId();
        if (type == "card") {
            // Cards need their parent id as well; the entity is cast to BaseEntity to read it.
            String parentId = ((BaseEntity) entity).parentId;
            startCardScreenActivity(id, parentId);
        } else if (type == "magazine") {
            startMagazineIssueActivity(id);
        } else if (type == "photoreport") {
            startPhotoReportActivity(id);
        } else if (type == "publication") {
            // Publications are cast to read their type, which is passed on as a string extra.
            Publication publication = (Publication) entity;
            startPublicationActivity(id, publication.type);
        } else if (type == "estate") {
            startRealtyScreenActivity(id);
        }
    }

    @Override
    public void onMyAdvertsClick(EstateTypesFragment sender) {
        Intent intent = new Intent(this, MyRealtyApplicationsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onEstateTypeClick(EstateTypesFragment sender, RealEstateInfo.EstateType type) {
        Intent intent = new Intent(this, RealtyListActivity.class);
        // The estate type is passed as a serializable extra under a fixed key that
        // RealtyListActivity reads.
        intent.putExtra("ru.ralvodex.myugra.intent.extra.ESTATE_TYPE", type);
        startActivity(intent);
    }

    @Override
    public void onActionBarAlphaNeedChange(PictureOfTheDayFragment sender, float alpha) {
        setActionBarAlpha(alpha, true);
    }

    @Override
    public void onOtherCityOptionMenuItemSelected(PictureOfTheDayFragment sender) {
        // Refreshes the dialog's city list before toggling it, so reopening it shows current data.
        mCityChoiceFragment.updateCityPack();
        showOrHideCityChoiceFragment();
    }

    @Override
    public void onLogoutStart(SettingsFragment sender) {
        // Content is hidden until onLogoutFinish either leaves this screen or restores the
        // content.
        showProgressOnViews();
    }

    /**
     * If logout finished successfully, MainActivity is started and this one finished,
     * otherwise the progress is just hidden
     */
    @Override
    public void onLogoutFinish(SettingsFragment sender, boolean success) {
        if (success) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            hideProgressOnViews();
        }
    }

    @Override
    public void onDrawerMenuFragmentReady(DrawerMenuFragment sender) {
        // The drawer layout is revealed only now, so the user never sees an empty menu behind the
        // outer progress bar.
        mDrawerLayout.setVisibility(View.VISIBLE);
        mOuterProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onFragmentChosen(DrawerMenuFragment sender,
                                 int activityTitleResId, FragmentConstructorArgs args) {
        // Drawer selections and the profile refresh share the same fragment swap path.
        setupMainFragment(activityTitleResId, args);
    }

    /* START: Searching */
    protected void showSearchFragment(RealtyFilter filter, ISearchManager.SearchSource searchSource) {
        Debug.logMessage(this, "showSearchFragment");
        // The up indicator is hidden and the drawer locked closed together, so the home button
        // cannot open the drawer while the search overlay is shown.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a SearchFragment still registered under its tag; a new one gets the filter and
        // source only when none exists.
        mSearchFragment = (SearchFragment) fragmentManager.findFragmentByTag(SearchFragment.TAG);
        if (mSearchFragment == null) {
            mSearchFragment = SearchFragment.newInstance(filter, searchSource);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The fragment is added on top of the current content rather than replacing it, so
            // collapsing the search only needs to remove it.
            ft.add(mFragmentContainer.getId(), mSearchFragment, SearchFragment.TAG);
            ft.commit();
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    protected void hideSearchFragment() {
        Debug.logMessage(this, "hideSearchFragment");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The isAdded check makes repeated collapses, or a collapse with no search shown, do
        // nothing to the fragments while the up indicator and drawer are still restored.
        if (mSearchFragment != null && mSearchFragment.isAdded()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(mSearchFragment);
            ft.commit();
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onMenuItemActionExpand(SearchInvokerFragment sender,
                                       RealtyFilter filter, ISearchManager.SearchSource searchSource) {
        // remember fragment to transmit any query change in it
        mSearchInvokerFragment = sender;
        showSearchFragment(filter, searchSource);
    }

    @Override
    public void onMenuItemActionCollapse(SearchInvokerFragment sender) {
        hideSearchFragment();
    }

    @Override
    public void onQueryTextChange(SearchInvokerFragment sender, String newText) {
        // start live search once the query has at least 3 characters
        if (newText.length() >= 3
                && mSearchFragment != null && mSearchFragment.isAdded()) {
            mSearchFragment.startSearchRequest(newText);
        }
    }

    @Override
    public void onQueryTextSubmit(SearchInvokerFragment sender, String query) {
        // if query text too small show message
        // send request with entered text otherwise
        if (query.length() < 3) {
            Toast.makeText(this,
                    R.string.toast_too_small_letters, Toast.LENGTH_LONG).show();
        } else if (mSearchFragment != null && mSearchFragment.isAdded()) {
            mSearchFragment.startSearchRequest(query);
        }
    }

    @Override
    public void onSuggestionItemClick(SearchFragment sender, String suggestionText) {
        // Writing the suggestion into the search view goes back through its text listener, so it
        // can start a search through onQueryTextChange.
        mSearchInvokerFragment.setQuery(suggestionText);
    }
    /* END: Searching */

    @Override
    public void onCurrentCityChanged(CityChoiceDialogFragment sender, City currentCity) {
        // The picture fragment must be attached under its tag at this point; it and the drawer
        // menu both get the new city before the dialog is toggled closed.
        PictureOfTheDayFragment pictureFragment = (PictureOfTheDayFragment)
                getSupportFragmentManager().findFragmentByTag(PictureOfTheDayFragment.TAG);
        pictureFragment.updateCity(currentCity);
        mDrawerMenuFragment.setCity(currentCity);
        showOrHideCityChoiceFragment();
    }

    @Override
    public void onEditEmailStart(EditEmailCombineFragment sender) {
        showProgressOnViews();
    }

    /**
     * Hide progress bar and change title in ActionBar to
     * {@link ru.ralvodex.myugra.R.string#confirm_edit_email}
     * if edit email run successfully
     */
    @Override
    public void onEditEmailFinish(EditEmailCombineFragment sender, boolean success) {
        // Progress is hidden whatever the outcome; only success moves the title to the
        // confirmation step.
        hideProgressOnViews();
        if (success) {
            setTitle(R.string.confirm_edit_email);
        }
    }

    @Override
    public void onConfirmEditEmaiStart(EditEmailCombineFragment sender) {
        showProgressOnViews();
    }

    @Override
    public void onConfirmEditEmailFinish(EditEmailCombineFragment sender, boolean success) {
        hideProgressOnViews();
        if (success) {
            // On success the user is sent to a fresh login over the main screen.
            startMainAndAuthActivities();
        }
    }

    @Override
    public void onConfirmReset(EditEmailCombineFragment sender) {
        // Resets the title to the first step when the confirmation flow is abandoned.
        setTitle(R.string.edit_email);
    }

    @Override
    public void onEditUserInfoStart(EditUserInfoFragment sender) {
        showProgressOnViews();
    }

    @Override
    public void onEditUserInfoFinish(EditUserInfoFragment sender, boolean success) {
        hideProgressOnViews();
        if (success) {
            // Rebuilds the profile screen so it shows the saved data.
            setupProfileFragment();
        }
    }

    @Override
    public void onEditPasswordStart(EditPasswordFragment sender) {
        showProgressOnViews();
    }

    @Override
    public void onEditPasswordFinish(EditPasswordFragment sender, boolean success) {
        hideProgressOnViews();
        if (success) {
            startMainAndAuthActivities();
        }
    }

    @Override
    public void onLoadAvatarStart(LoadAvatarFragment sender) {
        showProgressOnViews();
    }

    @Override
    public void onLoadAvatarFinish(LoadAvatarFragment sender, boolean success) {
        hideProgressOnViews();
        if (success) {
            setupProfileFragment();
        }
    }

    /**
     * MainActivity is started first and LoginActivity second, so login sits on top and back from
     * it lands on the main screen; this activity is finished so it is not left behind.
     */
    private void startMainAndAuthActivities() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    private void startCategoryActivity(String id) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.CATEGORY_ID", id);
        Debug.logMessage(this, "Starting main category...");
        startActivity(intent);
    }

    private void startSubCategoryActivity(String id) {
        Intent intent = new Intent(this, CardsListActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.SUBCATEGORY_ID", id);
        startActivity(intent);
    }

    private void startCardScreenActivity(String id, String parentId) {
        Intent intent = new Intent(this, CardScreenActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", id);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_PARENT_ID", parentId);
        startActivity(intent);
    }

    private void startRealtyScreenActivity(String id) {
        Intent intent = new Intent(this, RealtyActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.REALTY_ID", id);
        startActivity(intent);
    }

    private void startPublicationActivity(String id, Publication.Type type) {
        Intent intent = new Intent(this, PublicationScreenActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", id);
        // The enum is passed by its toString form, so the receiving screen has to parse that
        // string back.
        intent.putExtra("ru.ralvodex.myugra.intent.extra.PUBLICATION_TYPE", type.toString());
        startActivity(intent);
    }
    
    private void startPhotoReportActivity(String id) {
    	Intent intent = new Intent(this, PhotoReportScreenActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", id);
        startActivity(intent);
    }
    
    private void startMagazineIssueActivity(String id) {
    	Intent intent = new Intent(this, MagazineScreenActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", id);
        startActivity(intent);
    }

    /**
     * Toggles the dialog by whether it is currently added: it dismisses if shown and shows it
     * under its tag otherwise.
     */
    public void showOrHideCityChoiceFragment() {
        if (mCityChoiceFragment.isAdded()) {
            mCityChoiceFragment.dismiss();
        } else {
            mCityChoiceFragment.show(getSupportFragmentManager(), CityChoiceDialogFragment.TAG);
        }
    }

    /**
     * Each start callback calls this, and the matching finish callback calls hideProgressOnViews.
     */
    private void showProgressOnViews() {
        mFragmentContainer.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressOnViews() {
        mFragmentContainer.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Builds profile args with an empty bundle and swaps them in through the same path the drawer
     * menu uses.
     */
    private void setupProfileFragment() {
        FragmentConstructorArgs args = MenuItemUtils.createFragmentArgs(
                ProfileFragment.TAG, ProfileFragment.class, new Bundle());
        setupMainFragment(R.string.profile, args);
    }

    private void setupMainFragment(int activityTitleResId, FragmentConstructorArgs args) {
        // The drawer is closed and progress shown first, so the old content is hidden while the
        // new fragment loads.
        mDrawerLayout.closeDrawers();
        showProgressOnViews();
        // replace main fragment container
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is created by reflection from the class name in args, with args.args as its
        // arguments.
        Fragment fragment = Fragment.instantiate(this, args.className, args.args);
        ft.replace(R.id.content_container, fragment, args.fragmentTag);
        // The tag decides the action bar style: the picture screen gets a transparent bar with no
        // title or overlay, and any other screen gets an opaque bar with the title and overlay.
        if (args.fragmentTag.equals(PictureOfTheDayFragment.TAG)) {
            mActionBarOverlayView.setVisibility(View.GONE);
            setActionBarAlpha(0, true); // always must be 0 for picture fragment
            getActionBar().setDisplayShowTitleEnabled(false);
        } else {
            mActionBarOverlayView.setVisibility(View.VISIBLE);
            setActionBarAlpha(1, true); // always must be 1 for other fragment
            getActionBar().setDisplayShowTitleEnabled(true);
        }
        setTitle(activityTitleResId);
        // commit the transaction after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ft.commitAllowingStateLoss();
            }
        }, 250);
    }

    /** Drawer animation handling for action bar fade effect of the drawer slide */
    private class CityPackDrawerToggle extends ActionBarDrawerToggle {

        public CityPackDrawerToggle(DrawerLayout drawerLayout) {
            // Uses the layered drawer icon and the open and close descriptions for accessibility.
            this(CityPackActivity.this,
                    drawerLayout,
                    R.drawable.actionbar_left_menu_layer,
                    R.string.open_drawer, R.string.close_drawer);
        }

        public CityPackDrawerToggle(Activity activity, DrawerLayout drawerLayout,
                                    int drawerImageResId,
                                    int openDrawerContentDescRes,
                                    int closeDrawerContentDescRes) {
            super(activity, drawerLayout, drawerImageResId, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // always hide keyboard if user open the drawer
            AppUtils.hideSoftInputKeyboard(drawerView);
            super.onDrawerOpened(drawerView);
            // Reported after the base class has finished its open handling.
            mDrawerMenuAnalyticsPlugin.onDrawerMenuShown();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            // The alpha only rises: on the picture screen with baseline 0, an offset of 0.3 gives
            // alpha 76, while on other screens the baseline of 1 is never exceeded, so the bar
            // stays opaque.
            if (slideOffset > mActionBarAlpha) {
                setActionBarAlpha(slideOffset, false);
            }
        }

    }

}
