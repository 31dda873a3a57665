/*
 * Shows the realty list for one filter, loaded once through a loader and handed to a
 * RealtyAdapter. The arguments carry a filter, an estate type, or both. onAttach uses the filter
 * when present, otherwise builds one from the type, and records which case applied. That flag
 * decides whether the add button or the clear-filter button is shown and which filter icon the
 * menu uses. Filter and clear-filter actions go to the host activity, which must implement
 * OnEventListener, while the application must implement IManagerFactory to supply the managers.
 * Guests get a registration prompt instead of opening details, adding an entry or using search.
 */
package ru.ralvodex.myugra.realty.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.realty.RealtyListLoader;
import ru.ralvodex.myugra.realty.add.AddRealtyActivity;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.search.ISearchManager;
import ru.ralvodex.myugra.search.SearchInvokerFragment;
import ru.ralvodex.myugra.utils.AlertHelper;

public class RealtyListFragment extends SearchInvokerFragment
        implements View.OnClickListener, IImageManager.OnLoadListener, AdapterView.OnItemClickListener {

    private static final String KEY_REALTY_FILTER = "filter";
    private static final String KEY_ESTATE_TYPE = "estate_type";
    public static final String TAG = RealtyListFragment.class.getSimpleName();

    /**
     * Implemented by the host activity; onAttach casts the activity to this type, so another host
     * fails there with a ClassCastException.
     */
    public interface OnEventListener {
        void onFilterClick(RealtyListFragment sender);
        void onFilterClearClick(RealtyListFragment sender);
    }

    private class DialogClickListenerImpl implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative values are the dialog's button constants. Non-negative values are list
            // indexes, which are mapped back through ESTATE_TYPES, relying on getStringArray
            // keeping that same order.
            if (which >= 0) {
                RealEstateInfo.EstateType estateType = (RealEstateInfo.EstateType)RealtyEnumNames.ESTATE_TYPES[which].value;
                onAddRealtyTypeClick(estateType);
            }
            // A single-choice list does not close the dialog by itself, so each click dismisses it
            // here.
            dialog.dismiss();
        }
    }

    private class RealtyLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<RealEstateInfo>> {
        @Override
        public Loader<List<RealEstateInfo>> onCreateLoader(int id, Bundle args) {
            Loader<List<RealEstateInfo>> loader = null;
            // Only one loader id is used; any other id yields null.
            if (id == REALTY_LIST_LOADER_ID) {
                loader = new RealtyListLoader(getActivity(), mRealtyManager, mFilter);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<RealEstateInfo>> loader, List<RealEstateInfo> result) {
            // Destroying the loader after its first result stops the same list from being
            // delivered again. A later initLoader then starts a fresh load.
            getLoaderManager().destroyLoader(REALTY_LIST_LOADER_ID);
            onRealtyReady(result);
        }

        @Override
        public void onLoaderReset(Loader<List<RealEstateInfo>> loader) {

        }
    }


    private static final int REALTY_LIST_LOADER_ID = 1;

    private IRealtyManager mRealtyManager;
    private IUserInfoManager mUserInfoManager;
    private OnEventListener mOnEventListener;

    private ListView mListView;
    private Button mAddButton;
    private Button mClearFilterButton;
    private RealtyAdapter mAdapter;

    private RealtyFilter mFilter;

    /**
     * True only when the arguments held a filter; it controls the buttons and the filter icon.
     */
    private boolean mFromFilterForm;

    public static RealtyListFragment newInstance(RealtyFilter filter, RealEstateInfo.EstateType estateType) {
        RealtyListFragment fragment = new RealtyListFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_REALTY_FILTER, filter);
        b.putSerializable(KEY_ESTATE_TYPE, estateType);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mOnEventListener = (OnEventListener) activity;
        IManagerFactory factory = (IManagerFactory) activity.getApplication();

        mRealtyManager = factory.getRealtyManager();
        mUserInfoManager = factory.getUserInfoManager();
        // A new, empty adapter is created on each attach and filled once the loader finishes.
        mAdapter = new RealtyAdapter(null);

        mFilter = getArguments().getParcelable(KEY_REALTY_FILTER);
        // Starts as true and is reset below when no filter was passed, so the estate type is read
        // only in that case.
        mFromFilterForm = true;
        if (mFilter == null){
            mFromFilterForm = false;
            RealEstateInfo.EstateType estateType = (RealEstateInfo.EstateType) getArguments().getSerializable(KEY_ESTATE_TYPE);
            mFilter = new RealtyFilter(estateType);
        }
        // The load starts before any view exists. The result only touches the adapter, which is
        // already set, so it may arrive before or after onCreateView.
        getLoaderManager().initLoader(REALTY_LIST_LOADER_ID, null, new RealtyLoaderCallbacks());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.realty_type_list, container, false);
        mListView = (ListView) root.findViewById(R.id.realty_listview);
        mAddButton = (Button) root.findViewById(R.id.realty_add_button);
        mClearFilterButton = (Button) root.findViewById(R.id.realty_clear_filter_button);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached on every new view, so a list loaded while no view existed shows
        // up at once.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mAddButton.setOnClickListener(this);
        mClearFilterButton.setOnClickListener(this);
        if (mFromFilterForm)
        {
            mAddButton.setVisibility(View.GONE);
            mClearFilterButton.setVisibility(View.VISIBLE);
        } else {
            mAddButton.setVisibility(View.VISIBLE);
            mClearFilterButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped with the view; onClick and onItemClick read them and so only
        // run while a view exists.
        mListView = null;
        mAddButton = null;
        mClearFilterButton = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.realty_filter_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem filterMenuItem = menu.findItem(R.id.realty_filter_item_id);
        // The green icon marks a list opened with a filter from the form.
        int iconRes = mFromFilterForm ? R.drawable.actionbar_filter_green : R.drawable.actionbar_filter;
        filterMenuItem.setIcon(iconRes);

        MenuItem searchMenuItem = menu.findItem(R.id.actionbar_seach_item_id);
        MenuItem searchGuestMenuItem = menu.findItem(R.id.actionbar_seach_guest_item_id);
        // Exactly one of the two search items is visible: guests see the one that leads to the
        // registration prompt.
        boolean isGuest = (mUserInfoManager.getAuthType() == IUserInfoManager.AuthType.GUEST);
        searchMenuItem.setVisible(!isGuest);
        searchGuestMenuItem.setVisible(isGuest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.realty_filter_item_id) {
            mOnEventListener.onFilterClick(this);
            result = true;
        } else if (item.getItemId() == R.id.actionbar_seach_guest_item_id){
            AlertHelper.registration(getActivity());
            result = true;
        } else {
            result=super.onOptionsItemSelected(item);
        }

        return result;
    }
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // The current filter goes with the search request, so a search stays within this estate
        // type or filter.
        mOnSearchInvokeListener.onMenuItemActionExpand(this, mFilter, getSearchSource());
        return true;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Buttons are told apart by view id; both ids come from the current layout.
        if (viewId == mAddButton.getId()) {
            onAddButtonClick();
        } else if (viewId == mClearFilterButton.getId()) {
            mOnEventListener.onFilterClearClick(this);
        }
    }

    private void onAddButtonClick() {
        if (mUserInfoManager.getAuthType() != IUserInfoManager.AuthType.GUEST) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.city_choice_list_item,
                    RealtyEnumNames.getStringArray(getActivity(), RealtyEnumNames.ESTATE_TYPES));

            DialogClickListenerImpl listener = new DialogClickListenerImpl();

            // -1 starts the dialog with no item checked.
            builder.setSingleChoiceItems(adapter, -1, listener);
            AlertDialog dialog = builder.create();
            // The dialog's list view is styled after create() and before show().
            dialog.getListView().setBackgroundColor(getResources().getColor(R.color.color06));
            int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
            dialog.getListView().setPadding(padding, padding, padding, padding);

            dialog.show();
        } else {
            AlertHelper.registration(getActivity());
        }
    }
    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap result) {
        // Refreshes all rows when an image manager reports a bitmap; rows set their own images
        // through Glide.
        mAdapter.notifyDataSetChanged();
    }

    private void onRealtyReady(List<RealEstateInfo> result) {
        mAdapter.setRealtyList(result);
        // onFragmentReady is inherited and runs only after the adapter holds the new list.
        onFragmentReady();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id check keeps this handler tied to the realty list view.
        if (parent.getId() == mListView.getId()) {
            if (mUserInfoManager.getAuthType() != IUserInfoManager.AuthType.GUEST) {
                // getItem reads the adapter's reversed list, so the position maps to the entry
                // shown in that row.
                String realtyId = mAdapter.getItem(position).id;

                Intent intent = new Intent(getActivity(), RealtyActivity.class);
                intent.putExtra("ru.ralvodex.myugra.intent.extra.REALTY_ID", realtyId);
                startActivity(intent);
            } else {
                AlertHelper.registration(getActivity());
            }
        }
    }

    @Override
    protected ISearchManager.SearchSource getSearchSource() {
        return ISearchManager.SearchSource.REALTY;
    }

    @Override
    protected void trackAnalyticsOnSearchTextSubmit(String query) {
    }

    private void onAddRealtyTypeClick(RealEstateInfo.EstateType estateType) {
        Intent intent = new Intent(getActivity(), AddRealtyActivity.class);
        // The chosen type is passed as the only extra to the add screen.
        intent.putExtra("ru.ralvodex.myugra.base.ESTATE_TYPE", estateType);
        startActivity(intent);
    }
}
