/*
 * Base class for loaders that fetch a single BaseEntity subtype through BaseOptionalLoader's
 * cache-first, then network, flow. It keeps the catalog and favorites managers and the entity and
 * parent ids for the subclass's cache and network steps.
 */
package ru.ralvodex.myugra.base;

import android.content.Context;

import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.favorite.IFavoritesManager;

public abstract class BaseEntityOptionalLoader<T extends BaseEntity> extends BaseOptionalLoader<T> {

    protected final ICatalogManager mCatalogManager;
    protected final IFavoritesManager mFavoritesManager;
    /**
     * Empty when the shorter constructors are used; the full constructor stores whatever value it
     * is given, null included.
     */
    protected final String mEntityParentId;
    protected final String mEntityId;

    public BaseEntityOptionalLoader(Context context, ICatalogManager catalogManager, IFavoritesManager favoritesManager) {
        // Chains with an empty entity id, and that constructor adds an empty parent id.
        this(context, catalogManager, favoritesManager, "");
    }

    public BaseEntityOptionalLoader(Context context, ICatalogManager catalogManager, IFavoritesManager favoritesManager, String entityId) {
        this(context, catalogManager, favoritesManager, entityId, "");
    }

    public BaseEntityOptionalLoader(Context context, ICatalogManager catalogManager, IFavoritesManager favoritesManager, String entityId, String entityParentId) {
        super(context);
        mCatalogManager = catalogManager;
        mFavoritesManager = favoritesManager;
        mEntityId = entityId;
        mEntityParentId = entityParentId;
    }
}
