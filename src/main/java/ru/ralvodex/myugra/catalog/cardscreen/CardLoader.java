/*
 * Loads one card for the card screen by its card id and parent subcategory id. The cached copy is
 * found by scanning the cached cards of the parent subcategory in the city pack; if the manager
 * holds no pack, the pack is first loaded from cache. The network copy is fetched by card id. Each
 * loaded card gets its favorite flag from the favorites manager.
 */
package ru.ralvodex.myugra.catalog.cardscreen;

import android.content.Context;

import java.util.List;

import ru.ralvodex.myugra.base.BaseEntityOptionalLoader;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.favorite.IFavoritesManager;

public class CardLoader extends BaseEntityOptionalLoader<Card> {

    public CardLoader(Context context,
                      ICatalogManager catalogManager,
                      IFavoritesManager favoritesManager,
                      String cardId, String subCatId) {
        super(context, catalogManager, favoritesManager, cardId, subCatId);
    }

    @Override
    protected void onObjectLoaded(Card card) {
        // A card with a null id gets no favorite flag. The lookup is keyed by mEntityId, the
        // requested id, rather than by card.id.
        if (card.id != null) {
            card.favorite = mFavoritesManager.hasCard(mEntityId);
        }
    }

    @Override
    protected OperationResult<Card> getNetworkOperationResult() {
        return mCatalogManager.getCardFromNetworkById(mEntityId);
    }

    @Override
    protected boolean needToLoadFromNetwork(Card card) {
        return true;
    }

    @Override
    protected Card getCachedObject() {
        Card resultCard = null;

        // getSubCategoryById below needs a city pack, so one is loaded from cache when the manager
        // holds none.
        if (mCatalogManager.getCityPack() == null)
            mCatalogManager.loadCityPackFromCache();

        SubCategory subCategory = mCatalogManager.getCityPack().getSubCategoryById(mEntityParentId);
        // An unknown parent id yields null without any scan.
        if (subCategory != null) {
            List<Card> cards = mCatalogManager.getCachedCards(subCategory.id);
            for (Card card : cards) {
                // The comparison starts from card.id, so every cached card before the match needs
                // a non-null id. The first match wins and ends the scan.
                if (card.id.equals(mEntityId)) {
                    resultCard = card;
                    break;
                }
            }
        }
        return resultCard;
    }

}
