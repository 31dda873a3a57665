/*
 * Fits the generic info card screen to one magazine issue: it inflates a magazine view, sends
 * favorite changes to the favorites manager and reports screen resumes with the catalog hierarchy
 * to analytics. Its loader callbacks create a loader that reads the full issue from the catalog
 * cache, always asks for a network refresh by id, and then sets the issue's favorite flag from the
 * favorites manager, so the flag follows local favorites rather than the loaded data.
 */
package ru.ralvodex.myugra.magazine;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseEntityOptionalLoader;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoFragment;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoView;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.favorite.IFavoritesManager;

public class MagazineScreenFragment extends BaseInfoFragment<MagazineIssue> {

    public static final String TAG = MagazineScreenFragment.class.getSimpleName();

    public static MagazineScreenFragment newInstance(String magazineId, String catalogHierarchy) {
        MagazineScreenFragment fragment = new MagazineScreenFragment();
        fragment.setArguments(newArgs(magazineId, catalogHierarchy));
        return fragment;
    }

    @Override
    protected BaseInfoView<MagazineIssue> inflateCardView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a MagazineScreenView, or this cast fails.
        return 
                (MagazineScreenView) inflater.inflate(R.layout.magazine_screen_view, container, false);
    }

    @Override
    protected BaseCardLoaderCallbacks createLoaderCallbacks() {
        return new MagazineLoaderCallback();
    }

    @Override
    protected void addToFavorites() {
        // Relies on mEntity holding the loaded issue; the change is made asynchronously.
        mFavoritesManager.addMagazineIssueAsync(mEntity);
    }

    @Override
    protected void removeFromFavorites() {
        mFavoritesManager.removeMagazineIssueAsync(mEntity);
    }

    @Override
    protected void onLoadedAndResumed() {
        // Sends the loaded issue with its catalog hierarchy and the long-description flag.
        mCatalogAnalyticsPlugin.onMagazineIssueScreenResume(mEntity, mCatalogHierarchy, mHasLongDescription);
    }

    private class MagazineLoaderCallback extends BaseCardLoaderCallbacks {
        @Override
        protected BaseEntityOptionalLoader<MagazineIssue> initLoader() {
            // The inner class reads the fragment's managers and entity id when the loader is
            // created and passes them to the static loader, which keeps no fragment reference.
            return new MagazineOptionalLoader(
                    getActivity(), mCatalogManager, mFavoritesManager, mEntityId);
        }
    }

    private static class MagazineOptionalLoader extends BaseEntityOptionalLoader<MagazineIssue> {

        public MagazineOptionalLoader(Context context, ICatalogManager catalogManager,
                                      IFavoritesManager favoritesManager, String magazineId) {
            super(context, catalogManager, favoritesManager, magazineId);
        }

        @Override
        protected boolean needToLoadFromNetwork(MagazineIssue cachedObject) {
            // always refresh magazine from network
            return true;
        }

        @Override
        protected void onObjectLoaded(MagazineIssue resultObject) {
            // Overwrites whatever favorite value the issue came with, using the local favorites
            // lookup by id.
            resultObject.favorite = mFavoritesManager.hasMagazineIssue(mEntityId);
        }

        @Override
        protected MagazineIssue getCachedObject() {
            return mCatalogManager.getCachedFullMagazineById(mEntityId);
        }

        @Override
        protected OperationResult<MagazineIssue> getNetworkOperationResult() {
            return mCatalogManager.loadFullMagazineFromNetworkById(mEntityId);
        }
    }

}
