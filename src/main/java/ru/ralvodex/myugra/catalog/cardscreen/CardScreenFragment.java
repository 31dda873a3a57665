/*
 * Shows one card chosen by card id and parent subcategory id, both stored in the arguments by
 * newInstance. The base info fragment drives loading through CardLoaderCallback, which builds a
 * CardLoader from those ids, and then calls bindViewWithInfo. Binding resolves the parent
 * subcategory for the title and keeps it for getSimilarCards. The last action's image is shown at
 * bind time or later from onFinishLoad. Favorites, phone contacts and analytics act on the loaded
 * mEntity.
 */
package ru.ralvodex.myugra.catalog.cardscreen;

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
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.image.IImageManager;

public class CardScreenFragment extends BaseInfoFragment<Card> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    static public CardScreenFragment newInstance(String cardId, String subCatId) {
        CardScreenFragment fragment = new CardScreenFragment();
        Bundle args = newArgs(cardId, subCatId);
        fragment.setArguments(args);
        return fragment;
    }

    private class CardLoaderCallback extends BaseInfoFragment<Card>.BaseCardLoaderCallbacks {

        @Override
        protected BaseEntityOptionalLoader<Card> initLoader() {
            // CardLoader needs both ids. The parent id locates the cached copy, and the card id
            // matches it in the cache and fetches it from the network.
            return new CardLoader(getActivity(),
                                  mCatalogManager,
                                  mFavoritesManager,
                                  mEntityId,
                                  mEntityParentId);
        }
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
        // Uses the loaded card's parentId, not the argument id. If the city pack lacks that
        // subcategory, the title stays unchanged and getSimilarCards returns an empty list.
        mParentSubcategory = mCatalogManager.getCityPack().getSubCategoryById(mEntity.parentId);
        if (mParentSubcategory != null) {
            String title = mParentSubcategory.getTitle();
            if (title != null) {
                getActivity().setTitle(title);
            }
        }

        super.bindViewWithInfo();

        Publication action = mEntity.getLastAction();
        // Both an action and its image descriptor are required. Without an image, the action slot
        // is not touched here.
        if ((action != null) && (action.image != null)) {
            Bitmap actionBitmap = loadImageBitmap(action.image);
            mCardView.setActionImage(actionBitmap);
        }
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
        // A copy, so callers can change the returned list without altering the card's own list.
        return new ArrayList<String>(mEntity.getPhonesList());
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        super.onFinishLoad(sender, descriptor, bitmap);
        if ((bitmap != null)&&(mEntity != null)) {
            Publication action = mEntity.getLastAction();
            // The descriptor comparison filters out the other images this fragment receives, which
            // are handled by super.
            if ((action != null)&&(descriptor.equals(action.image))) {
                mCardView.setActionImage(bitmap);
            }
        }
    }

    @Override
    public List<Card> getSimilarCards(BaseInfoView<Card> sender) {
        List<Card> cards = new ArrayList<Card>();
        if (mParentSubcategory != null ) {
            // mEntityId, the id requested through the arguments, is passed along with the base
            // count sSimilarCardsCount. Without a parent subcategory, the empty list created above
            // is returned.
            cards = mParentSubcategory.getRandomCards(sSimilarCardsCount, mEntityId);
        }
        return cards;
    }

    private SubCategory mParentSubcategory;

    public static final String TAG = CardScreenFragment.class.getSimpleName();
}
