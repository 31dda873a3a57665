/*
 * Loads the card list of one subcategory for the list screen. It gives the base optional loader a
 * cached list and a network result, both taken from the catalog manager for the subcategory id
 * fixed at construction.
 */
package ru.ralvodex.myugra.catalog.cards;

import android.content.Context;

import java.util.List;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.OperationResult;

public class CardsLoader extends BaseOptionalLoader<List<Card>> {

    public CardsLoader(Context context, ICatalogManager catalogManager, String subCategoryId) {
        super(context);
        mCatalogManager = catalogManager;
        mSubCategoryId = subCategoryId;
    }

    @Override
    protected void onObjectLoaded(List<Card> cards) {
    }

    @Override
    protected boolean needToLoadFromNetwork(List<Card> cards) {
        // Answers true for any argument, including null or an empty list.
        return true;
    }

    @Override
    protected List<Card> getCachedObject() {
        // Cache lookup and network request use the same subcategory id that was stored at
        // construction.
        return mCatalogManager.getCachedCards(mSubCategoryId);
    }

    @Override
    protected OperationResult<List<Card>> getNetworkOperationResult() {
        return mCatalogManager.loadCardsFromNetwork(0, mSubCategoryId);
    }


    private final ICatalogManager mCatalogManager;
    private final String mSubCategoryId;
}
