/*
 * Shows the estate-type menu as a list with a banner header and passes taps to the hosting
 * activity, which must implement OnEstateTypeClickListener. onAttach takes the user-info manager
 * from the application, which must implement IManagerFactory. It also creates the adapter and an
 * empty RealtyFilter, and onCreateView then attaches these to the ListView. The user's auth type
 * decides which search menu item is shown and whether the applications row opens or prompts
 * registration. Expanding search passes the filter and the REALTY source to the base class's
 * search invoke listener.
 */
package ru.ralvodex.myugra.realty.types;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.banner.BannerView;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.search.ISearchManager;
import ru.ralvodex.myugra.search.SearchInvokerFragment;
import ru.ralvodex.myugra.utils.AlertHelper;

public final class EstateTypesFragment extends SearchInvokerFragment
        implements AdapterView.OnItemClickListener {

    public static final String TAG = EstateTypesFragment.class.getSimpleName();

    private OnEstateTypeClickListener mOnEstateTypeClickListener;
    private EstateTypesAdapter mAdapter;
    private RealtyFilter mFilter;

    private ListView mListView;
    private BannerView mBannerView;
    private IUserInfoManager mUserInfoManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();
        mOnEstateTypeClickListener = (OnEstateTypeClickListener) activity;
        mAdapter = new EstateTypesAdapter();
        // A new, empty filter is created on each attach; this class never changes it and only
        // hands it over when search expands.
        mFilter = new RealtyFilter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBannerView = new BannerView(getActivity());
        mListView = (ListView) inflater.inflate(R.layout.simple_listview, container, false);
        // The banner is added as a header before setAdapter, so positions received in onItemClick
        // are offset by the header count.
        mListView.addHeaderView(mBannerView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBannerView.destroyView();
        mListView = null;
    }

    @Override
    protected ISearchManager.SearchSource getSearchSource() {
        return ISearchManager.SearchSource.REALTY;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.estate_types_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.actionbar_seach_item_id);
        MenuItem guestSearchItem = menu.findItem(R.id.actionbar_seach_guest_item_id);

        // Exactly one of the two search items is shown; the guest one, handled in
        // onOptionsItemSelected, opens the registration prompt instead of searching.
        boolean isGuest = mUserInfoManager.getAuthType() == IUserInfoManager.AuthType.GUEST;
        searchItem.setVisible(!isGuest);
        guestSearchItem.setVisible(isGuest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionbar_seach_guest_item_id) {
            AlertHelper.registration(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the action view expand; the search listener receives this fragment,
        // the current filter and the REALTY source.
        mOnSearchInvokeListener.onMenuItemActionExpand(this, mFilter, getSearchSource());
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the ListView position into an adapter position: with one banner header, tapping
        // the first estate type (ListView position 2) gives adapter position 1.
        position -= mListView.getHeaderViewsCount();
        // A negative result means a header row was tapped, and the only header here is the banner.
        if (position < 0) {
            mBannerView.onClick();
        } else {
            // Only the fragment's own list is handled; a click from an AdapterView with a
            // different id falls through with no action.
            if (parent.getId() == mListView.getId()) {
                int itemType = mAdapter.getItemViewType(position);
                if (itemType == EstateTypesAdapter.ITEM_TYPE_MY_REALTY_APPLICATIONS) {
                    onMyAdvertsClick();
                } else if (itemType == EstateTypesAdapter.ITEM_TYPE_CATALOG) {
                    RealtyEnumNames.EnumName<RealEstateInfo.EstateType> estateType =
                            mAdapter.getItem(position);
                    mOnEstateTypeClickListener.onEstateTypeClick(this, estateType.value);
                }
            }
        }
    }

    private void onMyAdvertsClick() {
        // Guests cannot open their applications, so they get the registration prompt instead.
        if (mUserInfoManager.getAuthType() != IUserInfoManager.AuthType.GUEST) {
            mOnEstateTypeClickListener.onMyAdvertsClick(this);
        } else {
            AlertHelper.registration(getActivity());
        }
    }

    @Override
    protected void trackAnalyticsOnSearchTextSubmit(String searchText) {

    }

    public interface OnEstateTypeClickListener {
        void onEstateTypeClick(EstateTypesFragment invoker, RealEstateInfo.EstateType estateType);

        void onMyAdvertsClick(EstateTypesFragment invoker);
    }
}
