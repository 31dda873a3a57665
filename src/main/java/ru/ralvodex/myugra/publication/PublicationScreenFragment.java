/*
 * Shows one publication and then loads the venue card it refers to, which supplies the address,
 * map point, contacts and firm name. PublicationLoaderCallback creates a PublicationOptionalLoader
 * that reads a cached copy and always fetches from the network. handleCardLoaderFinish stores the
 * publication and starts a second loader under LOADER_CARD with the publication's cardId and
 * parentId. When that card arrives, handleRelatedCardFinish keeps it in mRelatedCard and rebinds
 * the view if the card has an address. The address, map, contact and firm getters pass
 * mRelatedCard to the publication, so before the card loads they pass null.
 */
package ru.ralvodex.myugra.publication;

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
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.favorite.IFavoritesManager;
import ru.ralvodex.myugra.utils.Debug;

public class PublicationScreenFragment extends BaseInfoFragment<Publication> {
    public static final String TAG = PublicationScreenFragment.class.getSimpleName();
    public static final String KEY_TYPE = "key_type";
    /**
     * CardLoaderCallback.onCreateLoader builds a loader only for this id.
     */
    public static final int LOADER_CARD = 7;

    protected Card mRelatedCard;

    public static PublicationScreenFragment newInstance(String cardId, String publicationType) {
        PublicationScreenFragment fragment = new PublicationScreenFragment();
        Bundle args = newArgs(cardId, "");
        args.putString(KEY_TYPE, publicationType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BaseInfoView<Publication> inflateCardView(LayoutInflater inflater,
                                                        ViewGroup container,
                                                        Bundle savedInstanceState) {
        // The layout's root must be a PublicationScreenView, because handleRelatedCardFinish casts
        // mCardView back to this type.
        return (PublicationScreenView) inflater.inflate(
                R.layout.publication_screen_view, container, false);
    }

    @Override
    protected BaseCardLoaderCallbacks createLoaderCallbacks() {
        return new PublicationLoaderCallback();
    }

    @Override
    protected void addToFavorites() {
        mFavoritesManager.addPublicationAsync(mEntity);
    }

    @Override
    protected void removeFromFavorites() {
        mFavoritesManager.removePublicationAsync(mEntity);
    }

    @Override
    protected void handleCardLoaderFinish(Publication result) {
        mEntity = result;
        // A null result, or one without an id, skips the card load, so mRelatedCard stays null and
        // the related-venue getters receive null.
        if (result != null && result.id != null) {
            loadCard(result);
        }
        super.handleCardLoaderFinish(result);
    }

    private void handleRelatedCardFinish(Card card) {
        Debug.logMessage(this, "Card loaded!");
        mRelatedCard = card;
        // A card without an address is still stored, but it triggers no rebind and the
        // related-card row is not shown.
        if (mRelatedCard != null && mRelatedCard.hasAddress()) {
            // Rebinding reruns the view's getters, which now read the stored card.
            bindViewWithInfo();
            ((PublicationScreenView) mCardView).setRelatedCardInfo(mRelatedCard);
            Debug.logMessage(this, "View was updated!");
        }
    }

    private void loadCard(Publication publication) {
        CardLoaderCallback callbacks = new CardLoaderCallback(mCatalogManager, mFavoritesManager,
                publication.cardId, publication.parentId);
        // If a loader with this id still exists, initLoader reuses it instead of calling
        // onCreateLoader. This is why onLoadFinished destroys the loader.
        getLoaderManager().initLoader(LOADER_CARD, null, callbacks);
    }

    public Publication.Type getPublicationType() {
        // Returns null until a publication has loaded; the activity maps null to an empty title.
        return mEntity == null ? null : mEntity.type;
    }

    @Override
    protected BaseEntity getBaseEntityForMapScreen() {
        // getMapDetailedInfo receives null if the related card has not loaded yet.
        return mEntity.getMapDetailedInfo(mRelatedCard);
    }

    @Override
    protected void onLoadedAndResumed() {
        mCatalogAnalyticsPlugin.onPublicationScreenResume(mEntity, mCatalogHierarchy,
                mHasLongDescription);
    }

    @Override
    public String getAddressString(BaseInfoView<Publication> sender) {
        return mEntity.getAddressString(mRelatedCard);
    }

    @Override
    public GeoPoint getMapGeoPoint(BaseInfoView<Publication> sender) {
        return mEntity.getGeoPointInfo(mRelatedCard);
    }

    @Override
    public String getImageInfoLeft(BaseInfoView<Publication> sender) {
        // Shows the publication's specialField as the left image caption; clicking that caption
        // opens the related card.
        return mEntity.specialField;
    }


    //To show phones and email info of related venue.
    @Override
    protected String getContactEmail() {
        Debug.logMessage(this, "Get contact email from related card.");
        return mEntity.getContactEmail(mRelatedCard);
    }

    @Override
    protected ArrayList<String> getContactPhones() {
        Debug.logMessage(this, "Get phones from related card.");
        // Copies into a new ArrayList because this override must return an ArrayList.
        return new ArrayList<>(mEntity.getPhonesList(mRelatedCard));
    }

    @Override
    public void onImageLeftInfoClick(BaseInfoView<Publication> sender) {
        // Clicks made before the related card loads are ignored.
        if (mRelatedCard != null) {
            Intent intent = new Intent(getActivity(), CardScreenActivity.class);
            intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", mRelatedCard.id);
            startActivity(intent);
        }
    }

    @Override
    protected String getFirmNameInfo() {
        return mEntity.getFirmNameInfo(mRelatedCard);
    }

    @Override
    public boolean hasContactInfo(BaseInfoView<Publication> sender) {
        return super.hasContactInfo(sender);
    }

    /**
     * Supplies the loader for the publication itself, identified by mEntityId.
     */
    private class PublicationLoaderCallback extends BaseCardLoaderCallbacks {

        @Override
        protected BaseEntityOptionalLoader<Publication> initLoader() {
            return new PublicationOptionalLoader(getActivity(), mCatalogManager,
                    mFavoritesManager, mEntityId);
        }
    }

    /**
     * Carries the managers and ids as fields because initLoader is called with a null args bundle.
     */
    private class CardLoaderCallback implements LoaderManager
            .LoaderCallbacks<OperationResult<Card>> {
        public ICatalogManager catalogManager;
        public IFavoritesManager favoritesManager;
        public String entityId;
        public String parentId;

        public CardLoaderCallback(ICatalogManager catalogManager,
                                  IFavoritesManager favoritesManager,
                                  String entityId,
                                  String parentId) {
            this.parentId = parentId;
            this.catalogManager = catalogManager;
            this.entityId = entityId;
            this.favoritesManager = favoritesManager;
        }

        @Override
        public Loader<OperationResult<Card>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<Card>> loader = null;
            // Any other id yields null.
            if (id == LOADER_CARD) {
                loader = new CardLoader(getContext(), catalogManager, favoritesManager, entityId,
                        parentId);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<Card>> loader,
                                   OperationResult<Card> data) {
            // A null resultObject is stored as is and leaves the view unchanged.
            handleRelatedCardFinish(data.resultObject);
            // Destroying the finished loader lets a later loadCard create a fresh loader with new
            // ids.
            getLoaderManager().destroyLoader(LOADER_CARD);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<Card>> loader) {

        }
    }

    private static class PublicationOptionalLoader extends
            BaseEntityOptionalLoader<Publication> {

        String publicationId;
        Context context;

        public PublicationOptionalLoader(Context context,
                                         ICatalogManager catalogManager,
                                         IFavoritesManager favoritesManager, String id) {
            super(context, catalogManager, favoritesManager, id);
            // publicationId and mEntityId both hold the same publication id.
            publicationId = id;
            this.context = context;
        }

        @Override
        protected Publication getCachedObject() {
            String id = mCatalogManager.getCurrentCity().id;
            // Looks up the cache by the publication id alone.
            return mCatalogManager.getCachedFullPublicationById(publicationId);
        }

        @Override
        protected boolean needToLoadFromNetwork(Publication cachedObject) {
            // Always true, so the network load runs even when a cached copy exists.
            return true;
        }

        @Override
        protected OperationResult<Publication> getNetworkOperationResult() {
            return mCatalogManager.loadFullPublicationFromNetworkById(mEntityId);
        }

        @Override
        protected void onObjectLoaded(Publication resultObject) {
            // Sets the favorite flag on each loaded publication from the favorites manager.
            resultObject.favorite = mFavoritesManager.hasPublication(mEntityId);
        }
    }
}
