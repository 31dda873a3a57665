/*
 * Shows the user's favorites as a grouped list and keeps it current as favorites change. On attach
 * it takes its managers from the application's IManagerFactory, registers for favorite operation
 * results and starts FavoritesGroupLoader. The loaded groups go into FavoritesGroupAdapter, which
 * the list view is bound to. Each successful operation restarts the loader; a failed one shows a
 * toast when checkAuthErrorFree allows it. The loader is destroyed after every delivery, so each
 * restart builds a new loader and runs a fresh load.
 */
package ru.ralvodex.myugra.favorite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.CatalogItemClickListener;
import ru.ralvodex.myugra.catalog.ICatalogAnalyticsPlugin;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.FavoritesGroup;
import ru.ralvodex.myugra.entities.IFavoriteType;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.realty.IRealtyManager;

public final class FavoritesListFragment extends BaseFragment  implements AdapterView.OnItemClickListener,
                                                                          IFavoritesManager.OnOperationListener,
                                                                          IImageManager.OnLoadListener {

    public static final String TAG = FavoritesListFragment.class.getSimpleName();
    private static final int FAVORITES_LOADER_ID = 1;
    private ListView mListView;
    private FavoritesGroupAdapter mAdapter;
    private IFavoritesManager mFavoritesManager;
    private IRealtyManager mRealtyManager;
    private ICatalogManager mCatalogManager;
    private ICatalogAnalyticsPlugin mCatalogAnalyticsPlugin;
    private CatalogItemClickListener mCatalogItemClickListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement CatalogItemClickListener, and its application must
        // implement IManagerFactory; otherwise these casts throw ClassCastException.
        mCatalogItemClickListener = (CatalogItemClickListener) activity;
        IManagerFactory managerFactory = ((IManagerFactory) activity.getApplication());
        mCatalogManager = managerFactory.getCatalogManager();
        mFavoritesManager = managerFactory.getFavoritesManager();
        // Paired with the unregister call in onDetach, so operation results arrive only while the
        // fragment is attached.
        mFavoritesManager.registerOnOperationListener(this);
        mRealtyManager = managerFactory.getRealtyManager();
        mCatalogAnalyticsPlugin = (ICatalogAnalyticsPlugin) managerFactory.getAnalyticsManager()
                .getPluginById(R.id.catalog_analytics_plugin);
        // The adapter is created here, before onCreateView, so the list view always has an adapter
        // to bind, even before the loader has delivered data.
        mAdapter = new FavoritesGroupAdapter();
        getLoaderManager().initLoader(FAVORITES_LOADER_ID, null, new FavoritesLoaderCallbacks());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the inflated layout must be a ListView, or the cast fails.
        mListView = (ListView) inflater.inflate(R.layout.simple_listview, container, false);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCatalogAnalyticsPlugin.onFavoritesScreenResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view reference is dropped; the adapter stays, and later loader results still
        // update it.
        mListView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFavoritesManager.unregisterOnOperationListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from this fragment's own list, matched by view id, are handled.
        if(parent.getId() == mListView.getId()) {
            // The adapter item at the clicked position is cast to IFavoriteType, so the adapter
            // must return such an entity for every row.
            IFavoriteType entity = (IFavoriteType) mAdapter.getItem(position);
            mCatalogItemClickListener.onEntityClick(this, entity);

        }
    }

    @Override
    public void onOperationStart(IFavoritesManager sender) {
    }

    @Override
    public void onOperationFinish(IFavoritesManager sender, OperationResult<Boolean> result) {
        // An operation counts as successful only when both the server code and the client code are
        // CODE_OK.
        boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
        boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
        boolean success = serverSuccess && clientSuccess;
        if(success) {
            // restartLoader always starts a fresh load, even while an earlier load with the same
            // id is still running, so the list reflects the finished operation.
            getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, new FavoritesLoaderCallbacks());
        } else {
            int errorMessageId = 0;
            // A server failure takes priority: if both codes failed, the service-unavailable
            // message is chosen over the client-code message.
            if(!serverSuccess) {
                errorMessageId = R.string.toast_service_unavailable;
            } else if(!clientSuccess) {
                errorMessageId = result.getStringResourceForClientCode();
            }
            // checkAuthErrorFree decides whether the toast appears at all.
            if(checkAuthErrorFree(result)) {
                mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        // Any finished image load redraws all rows, whichever row the image belongs to.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Gives the groups to the adapter, with the activity as context, and then marks the fragment
     * ready. Destroying the loader afterwards means that a later initLoader or restartLoader with
     * this id builds a new FavoritesGroupLoader instead of reusing this one.
     */
    private void handleLoaderFinish(List<FavoritesGroup> groups) {
        mAdapter.setFavoritesGroups(getActivity(), groups);
        onFragmentReady();
        getLoaderManager().destroyLoader(FAVORITES_LOADER_ID);
    }

    private class FavoritesLoaderCallbacks implements android.support.v4.app.LoaderManager.LoaderCallbacks<List<FavoritesGroup>> {
        @Override
        public Loader<List<FavoritesGroup>> onCreateLoader(int id, Bundle args) {
            // Returns null for any id other than FAVORITES_LOADER_ID.
            Loader<List<FavoritesGroup>> loader = null;
            if(id == FAVORITES_LOADER_ID) {
                loader = new FavoritesGroupLoader(getActivity(), mCatalogManager, mFavoritesManager, mRealtyManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<FavoritesGroup>> loader, List<FavoritesGroup> data) {
            handleLoaderFinish(data);
        }

        @Override
        public void onLoaderReset(Loader<List<FavoritesGroup>> loader) {
        }
    }
}
