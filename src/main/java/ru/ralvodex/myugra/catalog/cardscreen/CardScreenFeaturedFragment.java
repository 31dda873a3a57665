/*
 * Shows a featured card picked by a tag string instead of by card id. The tag comes from the
 * fragment arguments, and a private loader uses it for both the cached featured card and the
 * network request. Binding resolves the parent subcategory from the card's parentId; this sets the
 * title and feeds the similar-cards list. The last action's image is shown at bind time, or when
 * the image manager finishes loading it. Favorites, phones and analytics act on the loaded
 * mEntity.
 */
package ru.ralvodex.myugra.catalog.cardscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseEntityOptionalLoader;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoFragment;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoView;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.favorite.IFavoritesManager;
import ru.ralvodex.myugra.image.IImageManager;

public class CardScreenFeaturedFragment extends BaseInfoFragment<Card> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * getFeaturedTag reads the tag back under "key_base_card_type", so that key must be the one
     * newArgs writes for this single argument.
     */
    static public CardScreenFeaturedFragment newInstance(String type) {
        CardScreenFeaturedFragment fragment = new CardScreenFeaturedFragment();
        Bundle args = newArgs(type);
        fragment.setArguments(args);
        return fragment;
    }

    private class CardLoaderCallback extends BaseInfoFragment<Card>.BaseCardLoaderCallbacks {

        @Override
        protected BaseEntityOptionalLoader<Card> initLoader () {
            // mEntityId and mEntityParentId go to the base loader, but this loader's cache lookup
            // and network request use only the tag.
            return new CardScreenFeaturedFragment.CardOptionalLoader(getActivity(),
                                                 mCatalogManager,
                                                 mFavoritesManager,
                                                 mEntityId,
                                                 mEntityParentId,
                                                 getFeaturedTag());
        }
    }

    private static class CardOptionalLoader extends BaseEntityOptionalLoader<Card> {

        public CardOptionalLoader(Context context,
                          ICatalogManager catalogManager,
                          IFavoritesManager favoritesManager,
                          String cardId, String subCatId, String tag) {
            super(context, catalogManager, favoritesManager, cardId, subCatId);
            this.tag = tag;
        }

        @Override
        protected void onObjectLoaded(Card card) {
             // The favorite lookup uses the loaded card's own id, because the card was requested
             // by tag rather than by id.
             card.favorite = mFavoritesManager.hasCard(card.id);
        }

        @Override
        protected OperationResult<Card> getNetworkOperationResult() {
            return mCatalogManager.getCardFromNetworkByTag(tag);
        }

        @Override
        protected boolean needToLoadFromNetwork(Card card) {
            return true;
        }

        @Override
        protected Card getCachedObject() {
            // Cache and network are keyed by the same tag, so both return the card featured under
            // that tag.
            return mCatalogManager.getCachedFeaturedCard(tag);
        }

        private String tag;
    }

    @Override
    protected BaseInfoView<Card> inflateCardView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (CardScreenView)inflater.inflate(R.layout.card_screen_view, container, false);
    }

    @Override
    protected CatalogHierarchy instantiateCatalogHierarchy() {
        return CatalogHierarchy.fromCard(mEntity, mCatalogManager.getCityPack());
    }

    @Override
    protected void bindViewWithInfo() {
        // Kept in a field for getSimilarCards. A parentId missing from the city pack leaves it
        // null and the title unchanged.
        mParentSubcategory = mCatalogManager.getCityPack().getSubCategoryById(mEntity.parentId);
        if (mParentSubcategory != null) {
            String title = mParentSubcategory.getTitle();
            if (title != null) {
                getActivity().setTitle(title);
            }
        }

        super.bindViewWithInfo();

        Publication action = mEntity.getLastAction();
        if ((action != null) && (action.image != null)) {
            // If the bitmap arrives later, onFinishLoad sets it once the delivered descriptor
            // equals the last action's image.
            Bitmap actionBitmap = loadImageBitmap(action.image);
            mCardView.setActionImage(actionBitmap);
        }
    }

    private String getFeaturedTag() {
        return getArguments().getString("key_base_card_type");
    }

    @Override
    protected void onLoadedAndResumed() {
        mCatalogAnalyticsPlugin.onCardScreenResume(mEntity, mCatalogHierarchy, mHasLongDescription);
    }

    @Override
    protected BaseInfoFragment<Card>.BaseCardLoaderCallbacks createLoaderCallbacks() {
        return new CardLoaderCallback();
    }

    @Override
    protected void addToFavorites() {
        mFavoritesManager.addCardAsync(mEntity);
    }

    @Override
    protected void removeFromFavorites() {
        mFavoritesManager.removeCardAsync(mEntity);
    }

    @Override
    protected ArrayList<String> getContactPhones() {
        // Returns a new list, so changes made by the caller do not reach the card's own phone
        // list.
        return new ArrayList<String>(mEntity.getPhonesList());
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        super.onFinishLoad(sender, descriptor, bitmap);
        // mEntity is checked because an image can arrive before the card has loaded. Only the
        // descriptor equal to the last action's image updates the action slot; other images are
        // left to super.
        if ((bitmap != null)&&(mEntity != null)) {
            Publication action = mEntity.getLastAction();
            if ((action != null)&&(descriptor.equals(action.image))) {
                mCardView.setActionImage(bitmap);
            }
        }
    }

    @Override
    public List<Card> getSimilarCards(BaseInfoView<Card> sender) {
        List<Card> cards = new ArrayList<Card>();
        if (mParentSubcategory != null ) {
            // Asks the parent subcategory for 3 random cards other than the shown one; mEntityId is
            // empty here, the card came by tag. Returns an empty list when the parent is unknown.
            cards = mParentSubcategory.getRandomCards(sSimilarCardsCount, mEntity.id);
        }
        return cards;
    }

    private SubCategory mParentSubcategory;

    public static final String TAG = CardScreenFeaturedFragment.class.getSimpleName();
}
