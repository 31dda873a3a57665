/*
 * Declares seventeen accessors, one for each manager the application uses: analytics, splash,
 * search, user info, auth errors, realty, reviews, favorites, fellow travels, forms, audio,
 * toasts, images, cache, settings, GCM and catalog. A single implementing object can therefore
 * supply every manager to callers.
 */
package ru.ralvodex.myugra;

import ru.ralvodex.myugra.analytics.IAnalyticsManager;
import ru.ralvodex.myugra.audio.IAudioManager;
import ru.ralvodex.myugra.cache.ICacheManager;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.favorite.IFavoritesManager;
import ru.ralvodex.myugra.fellow.IFellowTravelsManager;
import ru.ralvodex.myugra.form.IFormManager;
import ru.ralvodex.myugra.gcm.IGcmManager;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.IAuthErrorHandlerManager;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.review.IReviewManager;
import ru.ralvodex.myugra.search.ISearchManager;
import ru.ralvodex.myugra.settings.ISettingsManager;
import ru.ralvodex.myugra.splash.ISplashManager;
import ru.ralvodex.myugra.utils.ToastManager;

public interface IManagerFactory {
    IAnalyticsManager getAnalyticsManager();

    ISplashManager getSplashManager();

    /**
     * Returns the search manager; the catalog manager comes from the separate getCatalogManager
     * accessor.
     */
    ISearchManager getSearchCatalogManager();

    IUserInfoManager getUserInfoManager();

    IRealtyManager getRealtyManager();

    IAuthErrorHandlerManager getAuthErrorHandlerManager();

    IReviewManager getReviewManager();

    IFavoritesManager getFavoritesManager();

    IFellowTravelsManager getFellowTravelsManager();

    IFormManager getFormManager();

    IAudioManager getAudioManager();

    /**
     * Unlike the other accessors, this one returns the concrete ToastManager class rather than an
     * interface.
     */
    ToastManager getToastManager();

    IImageManager getImageManager();

    ICacheManager getCacheManager();

    ISettingsManager getSettingsManager();

    IGcmManager getGcmManager();

    ICatalogManager getCatalogManager();
}
