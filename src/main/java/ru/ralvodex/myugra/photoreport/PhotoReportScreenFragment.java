/*
 * Shows one photo report and uses two loads in sequence. First, the base info fragment runs the
 * loader from PhotoReportLoaderCallback, which gets the full report by id through the catalog
 * manager and marks whether it is a favorite. When the report arrives with an id, a second loader
 * under LOADER_CARD fetches the related card named by the report's cardId and parentId. The card
 * is stored in mRelatedCard and the view is bound again. The address, map point, email, phones and
 * the left-image click all depend on mRelatedCard, which is null until that second load delivers a
 * card.
 */
package ru.ralvodex.myugra.photoreport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseEntityOptionalLoader;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoFragment;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoView;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.catalog.cardscreen.CardLoader;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.favorite.IFavoritesManager;

public class PhotoReportScreenFragment extends BaseInfoFragment<PhotoReport> {

    public static final String TAG = PhotoReportScreenFragment.class.getSimpleName();

    /**
     * This id is shared by loadCard, onCreateLoader and destroyLoader. onCreateLoader returns null
     * for any other id.
     */
    public static final int LOADER_CARD = 7;

    /**
     * This field is null until the card loader delivers a card, and it stays null if no card comes
     * back. getContactPhones and onImageLeftInfoClick check for null; the other getters hand the
     * field to the report as is.
     */
    protected Card mRelatedCard;

    public static PhotoReportScreenFragment newInstance(String cardId, String parentId) {
        PhotoReportScreenFragment f = new PhotoReportScreenFragment();
        f.setArguments(newArgs(cardId, parentId));
        return f;
    }

    @Override
    protected BaseInfoView<PhotoReport> inflateCardView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (PhotoReportScreenView) inflater.inflate(R.layout.photoreport_screen_view, container, false);
    }

    @Override
    protected BaseCardLoaderCallbacks createLoaderCallbacks() {
        return new PhotoReportLoaderCallback();
    }

    @Override
    protected void handleCardLoaderFinish(PhotoReport result) {
        mEntity = result;
        // mEntity is set before anything else so that the getters read the new report. The related
        // card is requested only for a non-null report with a non-null id, although the card is
        // then loaded by the report's cardId and parentId.
        if (result != null && result.id != null) loadCard(result);
        super.handleCardLoaderFinish(result);
    }

    private void handleRelatedCardFinish(Card card) {
        // A null card is still stored, but the view is bound again only when a card actually
        // arrived.
        mRelatedCard = card;
        // Rebinding makes the address and contact getters run again, now with the related card.
        if (mRelatedCard != null) bindViewWithInfo();
    }

    private void loadCard(PhotoReport photoReport) {
        CardLoaderCallback loaderCallback = new CardLoaderCallback(getActivity(),
                mCatalogManager, mFavoritesManager, photoReport.cardId, photoReport.parentId);
        // initLoader reuses a live loader with the same id instead of starting a new one. Because
        // onLoadFinished destroys this loader, each later call to loadCard starts a fresh load.
        getLoaderManager().initLoader(LOADER_CARD, null, loaderCallback);
    }

    @Override
    protected BaseEntity getBaseEntityForMapScreen() {
        // The map screen gets an entity built from the report together with the related card,
        // which may still be null.
        return mEntity.getMapDetailedInfo(mRelatedCard);
    }

    @Override
    protected void onLoadedAndResumed() {
        mCatalogAnalyticsPlugin.onPhotoReportScreenResume(mEntity, mCatalogHierarchy, mHasLongDescription);
    }

    @Override
    protected void addToFavorites() {
        // The current mEntity is added, so this only makes sense after the report has loaded.
        mFavoritesManager.addPhotoReportAsync(mEntity);
    }

    @Override
    protected void removeFromFavorites() {
        mFavoritesManager.removePhotoReportAsync(mEntity);
    }

    @Override
    public String getAddressString(BaseInfoView<PhotoReport> sender) {
        return mEntity.getAddressStringFromRelatedCard(mRelatedCard);
    }

    @Override
    public GeoPoint getMapGeoPoint(BaseInfoView<PhotoReport> sender) {
        return mEntity.getGeoPointInfo(mRelatedCard);
    }

    @Override
    public String getImageInfoLeft(BaseInfoView<PhotoReport> sender) {
        // The report's specialField fills the left image info. Clicking that info opens the
        // related card.
        return mEntity.specialField;
    }

    @Override
    protected String getContactEmail() {
        return mEntity.getContactEmail(mRelatedCard);
    }

    @Override
    protected ArrayList<String> getContactPhones() {
        // An empty list, never null, is returned while no card is loaded. Phones come only from
        // the related card, not from the report.
        ArrayList<String> res = new ArrayList<>();
        if (mRelatedCard != null) res.addAll(mRelatedCard.getPhonesList());
        return res;
    }

    @Override
    public void onImageLeftInfoClick(BaseInfoView<PhotoReport> sender) {
        // Clicks do nothing until the related card has loaded.
        if (mRelatedCard != null) {
            Intent intent = new Intent(getActivity(), CardScreenActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", mRelatedCard.id);
            startActivity(intent);
        }
    }

    /**
     * This class is non-static so it can call handleRelatedCardFinish and getLoaderManager on the
     * fragment. onCreateLoader takes its context from the fragment's getContext().
     */
    private class CardLoaderCallback implements LoaderManager.LoaderCallbacks<OperationResult<Card>> {

        public String entityId;
        public String parentId;
        public ICatalogManager catalogManager;
        public IFavoritesManager favoritesManager;

        public CardLoaderCallback(Context context, ICatalogManager catalogManager, IFavoritesManager favoritesManager, String entityId, String parentId) {
            this.parentId = parentId;
            this.catalogManager = catalogManager;
            this.entityId = entityId;
            this.favoritesManager = favoritesManager;
        }

        @Override
        public Loader<OperationResult<Card>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<Card>> loader = null;
            // Any id other than LOADER_CARD gets a null loader.
            if (id == LOADER_CARD)
                loader = new CardLoader(getContext(),catalogManager, favoritesManager, entityId, parentId);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<Card>> loader, OperationResult<Card> data) {
            // resultObject is passed on as is. A null card leaves mRelatedCard null and skips the
            // rebind.
            PhotoReportScreenFragment.this.handleRelatedCardFinish(data.resultObject);
            // Destroying the loader right after delivery stops it from delivering the same result
            // again and lets loadCard start a new load later.
            getLoaderManager().destroyLoader(LOADER_CARD);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<Card>> loader) {

        }

    }

    /**
     * This class is static, so it works only with the catalog manager, favorites manager and id
     * given to its constructor.
     */
    private static class PhotoReportOptoinalLoader extends BaseEntityOptionalLoader<PhotoReport> {

        public PhotoReportOptoinalLoader(Context context, ICatalogManager catalogManager, IFavoritesManager favoritesManager, String cardId) {
            super(context, catalogManager, favoritesManager, cardId);
        }

        @Override
        protected boolean needToLoadFromNetwork(PhotoReport cachedObject) {
            // Returns true whatever the cache holds, so the report is requested from the network
            // on every load.
            return true;
        }

        @Override
        protected PhotoReport getCachedObject() {
            return mCatalogManager.getCachedFullPhotoReportById(mEntityId);
        }

        @Override
        protected OperationResult<PhotoReport> getNetworkOperationResult() {
            return mCatalogManager.loadFullPhotoReportFromNetworkById(mEntityId);
        }

        @Override
        protected void onObjectLoaded(PhotoReport resultObject) {
            // The favorite flag is taken from the favorites manager on each loaded report, so it
            // reflects favorites changed elsewhere.
            resultObject.favorite = mFavoritesManager.hasPhotoReport(mEntityId);
        }

    }

    private class PhotoReportLoaderCallback extends BaseCardLoaderCallbacks {

        @Override
        protected BaseEntityOptionalLoader<PhotoReport> initLoader() {
            return new PhotoReportOptoinalLoader(getActivity(), mCatalogManager, mFavoritesManager, mEntityId);
        }

    }

}
