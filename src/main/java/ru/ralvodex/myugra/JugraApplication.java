/*
 * Builds every manager the app's screens use and hands each out through the IManagerFactory
 * getters. onCreate first turns on Crashlytics crash reporting. It then creates the managers in
 * dependency order: the cache, then the image manager, then the user info manager, which later
 * managers receive as their IAccessTokenSource or as their source of login-status changes. Each
 * private static create helper wires one manager from its own network client and, where needed, a
 * fresh JsonCatalogParser, the default SharedPreferences, the shared cache or a SQLite store. The
 * favorites and GCM managers are also registered as login-status listeners on that same user info
 * manager.
 */
package ru.ralvodex.myugra;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.fabric.sdk.android.Fabric;

import ru.ralvodex.myugra.analytics.DefaultAnalyticsManager;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;
import ru.ralvodex.myugra.analytics.IAnalyticsManager;
import ru.ralvodex.myugra.audio.DefaultAudioManager;
import ru.ralvodex.myugra.audio.DefaultAudioNetworkClient;
import ru.ralvodex.myugra.audio.IAudioManager;
import ru.ralvodex.myugra.audio.IAudioNetworkClient;
import ru.ralvodex.myugra.base.map.IMapAnalyticsPlugin;
import ru.ralvodex.myugra.base.map.MapGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.cache.DefaultCacheManager;
import ru.ralvodex.myugra.cache.ICacheManager;
import ru.ralvodex.myugra.catalog.CatalogGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.catalog.DefaultCatalogManager;
import ru.ralvodex.myugra.catalog.DefaultCatalogNetworkClient;
import ru.ralvodex.myugra.catalog.ICatalogAnalyticsPlugin;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.catalog.ICatalogNetworkClient;
import ru.ralvodex.myugra.contactus.ContactUsGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.contactus.IContactUsAnalyticsPlugin;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.JsonCatalogParser;
import ru.ralvodex.myugra.favorite.DefaultFavoritesManager;
import ru.ralvodex.myugra.favorite.DefaultFavoritesNetworkClient;
import ru.ralvodex.myugra.favorite.IFavoritesManager;
import ru.ralvodex.myugra.favorite.IFavoritesNetworkClient;
import ru.ralvodex.myugra.favorite.db.FavoritesDbSQLiteOpenHelper;
import ru.ralvodex.myugra.favorite.db.FavoritesSQLiteDao;
import ru.ralvodex.myugra.favorite.db.IFavoritesDao;
import ru.ralvodex.myugra.fellow.DefaultFellowTravelNetworkClient;
import ru.ralvodex.myugra.fellow.DefaultFellowTravelsManager;
import ru.ralvodex.myugra.fellow.FellowTravelsGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.fellow.IFellowTravelsAnalyticsPlugin;
import ru.ralvodex.myugra.fellow.IFellowTravelsManager;
import ru.ralvodex.myugra.fellow.IFellowTravelsNetworkClient;
import ru.ralvodex.myugra.form.DefaultFormManager;
import ru.ralvodex.myugra.form.DefaultFormNetworkClient;
import ru.ralvodex.myugra.form.IFormManager;
import ru.ralvodex.myugra.form.IFormNetworkClient;
import ru.ralvodex.myugra.gcm.DefaultGcmManager;
import ru.ralvodex.myugra.gcm.DefaultGcmNetworkClient;
import ru.ralvodex.myugra.gcm.IGcmManager;
import ru.ralvodex.myugra.gcm.IGcmNetworkClient;
import ru.ralvodex.myugra.image.DefaultImageManager;
import ru.ralvodex.myugra.image.DefaultImageNetworkClient;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.image.IImageNetworkClient;
import ru.ralvodex.myugra.image.SavingImageServce;
import ru.ralvodex.myugra.menu.DrawerMenuGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.menu.IDrawerMenuAnalyticsPlugin;
import ru.ralvodex.myugra.picture.IPictureOfDayAnalyticsPlugin;
import ru.ralvodex.myugra.picture.PictureOfDayGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.profile.DefaultAuthErrorHandlerManager;
import ru.ralvodex.myugra.profile.DefaultUserInfoManager;
import ru.ralvodex.myugra.profile.DefaultUserInfoNetworkClient;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.profile.IAuthErrorHandlerManager;
import ru.ralvodex.myugra.profile.IProfileAnalyticsPlugin;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.profile.IUserInfoNetworkClient;
import ru.ralvodex.myugra.profile.ProfileGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.realty.DefaultRealtyManager;
import ru.ralvodex.myugra.realty.DefaultRealtyNetworkClient;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.realty.IRealtyNetworkClient;
import ru.ralvodex.myugra.realty.db.IRealtyDaoFactory;
import ru.ralvodex.myugra.realty.db.RealtySQLiteDaoFactory;
import ru.ralvodex.myugra.review.DefaultReviewManager;
import ru.ralvodex.myugra.review.DefaultReviewNetworkClient;
import ru.ralvodex.myugra.review.IReviewAnalyticsPlugin;
import ru.ralvodex.myugra.review.IReviewManager;
import ru.ralvodex.myugra.review.IReviewNetworkClient;
import ru.ralvodex.myugra.review.ReviewGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.search.DefaultSearchManager;
import ru.ralvodex.myugra.search.DefaultSearchNetworkClient;
import ru.ralvodex.myugra.search.ISearchManager;
import ru.ralvodex.myugra.search.ISearchNetworkClient;
import ru.ralvodex.myugra.settings.DefaultSettingsManager;
import ru.ralvodex.myugra.settings.ISettingsAnalyticsPlugin;
import ru.ralvodex.myugra.settings.ISettingsManager;
import ru.ralvodex.myugra.settings.SettingsGoogleAnalyticsPlugin;
import ru.ralvodex.myugra.splash.DefaultSplashManager;
import ru.ralvodex.myugra.splash.DefaultSplashNetworkClient;
import ru.ralvodex.myugra.splash.ISplashManager;
import ru.ralvodex.myugra.splash.ISplashNetworkClient;
import ru.ralvodex.myugra.utils.ToastManager;

/**
 * Application instance that holds all
 * managers instances
 */
public final class JugraApplication extends Application
        implements IManagerFactory {

    /**
     * Each manager field is assigned exactly once, in onCreate, and is never reassigned in this
     * class. The platform calls Application.onCreate before activities and services are created,
     * so those components see non-null values; anything that reads a getter earlier gets null.
     */
    private IAnalyticsManager mAnalyticsManager;
    private ICacheManager mCacheManager;
    private ICatalogManager mCatalogManager;
    private IUserInfoManager mUserInfoManager;
    private IRealtyManager mRealtyManager;
    private IReviewManager mReviewManager;
    private IImageManager mImageManager;
    private IAudioManager mAudioManager;
    private IFavoritesManager mFavoritesManager;
    private ISearchManager mSearchManager;
    private ISettingsManager mSettingsManager;
    private IFellowTravelsManager mFellowTravelsManager;
    private IFormManager mFormManager;
    private ISplashManager mSplashManager;
    private IGcmManager mGcmManager;
    private IAuthErrorHandlerManager mAuthErrorHandlerManager;
    private ToastManager mToastManager;

    /**
     * The order of assignments below is a dependency order. Each helper receives managers built by
     * earlier lines, so moving a line above a manager it uses would pass null into that helper.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up before any manager is constructed, so a crash inside the
        // construction steps below can still be reported.
        Fabric.with(this, new Crashlytics());
        // Analytics has no dependency on the other managers, so it can be built first.
        mAnalyticsManager       = createAnalyticsManager(this);
        // This single cache instance is shared by the image, catalog, audio and splash managers.
        mCacheManager           = new DefaultCacheManager(this);
        // The image manager is built before the user info manager because it is a constructor
        // argument of that manager.
        mImageManager           = createImageManager(this, mCacheManager);
        // The user info manager is passed as an IAccessTokenSource to the catalog, realty, review,
        // search, fellow travels and form managers. Its full interface goes to the favorites and
        // GCM managers, which also subscribe to its login-status changes.
        mUserInfoManager        = createUserInfoManager(this, mImageManager);
        mCatalogManager         = createCatalogManager(this, mCacheManager, mUserInfoManager);
        mRealtyManager          = createRealtyManager(this, mUserInfoManager);
        mReviewManager          = createReviewManager(this, mUserInfoManager);
        mAudioManager           = createAudioManager(this, mCacheManager);
        mFavoritesManager       = createFavoritesManager(this, mUserInfoManager);
        // Search depends on both the catalog and realty managers, so it has to come after both are
        // created.
        mSearchManager          = createSearchManager(this, mCatalogManager, mRealtyManager, mUserInfoManager);
        mSettingsManager        = createSettingsManager(this);
        mFellowTravelsManager   = createFellowTravelsManager(this, mUserInfoManager);
        mFormManager            = createFormManager(this, mUserInfoManager);
        // The splash manager reuses the shared cache rather than having its own.
        mSplashManager          = createSplashManager(this, mCacheManager);
        mGcmManager             = createGcmManager(this, mUserInfoManager);
        // Neither the auth error handler nor the toast manager takes another manager, so their
        // position in the order is free.
        mAuthErrorHandlerManager = new DefaultAuthErrorHandlerManager();
        mToastManager            = new ToastManager(this);
        // The image-saving service starts on every process start, after all fields are set.
        // Calling startService on a service that is already running delivers another start command
        // rather than creating a second instance.
        startService(new Intent(this, SavingImageServce.class));
    }

    @Override
    public IAnalyticsManager getAnalyticsManager() {
        return mAnalyticsManager;
    }

    @Override
    public ICacheManager getCacheManager() {
        return mCacheManager;
    }

    @Override
    public ICatalogManager getCatalogManager() {
        return mCatalogManager;
    }

    @Override
    public IUserInfoManager getUserInfoManager() {
        return mUserInfoManager;
    }

    @Override
    public IRealtyManager getRealtyManager() {
        return mRealtyManager;
    }

    @Override
    public IReviewManager getReviewManager() {
        return mReviewManager;
    }

    @Override
    public IImageManager getImageManager() {
        return mImageManager;
    }

    @Override
    public IAudioManager getAudioManager() {
        return mAudioManager;
    }

    @Override
    public IFavoritesManager getFavoritesManager() {
        return mFavoritesManager;
    }

    /**
     * Returns the search manager, which was built with access to both the catalog and realty
     * managers.
     */
    @Override
    public ISearchManager getSearchCatalogManager() {
        return mSearchManager;
    }

    @Override
    public ISettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    @Override
    public IFellowTravelsManager getFellowTravelsManager() {
        return mFellowTravelsManager;
    }

    @Override
    public IFormManager getFormManager() {
        return mFormManager;
    }

    @Override
    public ISplashManager getSplashManager() {
        return mSplashManager;
    }

    @Override
    public IGcmManager getGcmManager() {
        return mGcmManager;
    }

    @Override
    public IAuthErrorHandlerManager getAuthErrorHandlerManager() {
        return mAuthErrorHandlerManager;
    }

    @Override
    public ToastManager getToastManager() {
        return mToastManager;
    }

    /**
     * A single GoogleTrackerWrapper, configured from R.xml.google_tracker_release, is shared by
     * all nine plugins below. Each plugin is registered in the DefaultAnalyticsManager under its
     * own distinct R.id resource key. To add a screen's analytics, create its plugin around the
     * same tracker and register it under a new id.
     */
    private static IAnalyticsManager createAnalyticsManager(Context context) {
        IAnalyticsManager manager = new DefaultAnalyticsManager();

        GoogleTrackerWrapper googleTracker = new GoogleTrackerWrapper(
                context, R.xml.google_tracker_release, false);

        IProfileAnalyticsPlugin profileAnalyticsPlugin =
                new ProfileGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.profile_analytics_plugin, profileAnalyticsPlugin);

        ICatalogAnalyticsPlugin catalogAnalyticsPlugin =
                new CatalogGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.catalog_analytics_plugin, catalogAnalyticsPlugin);

        IReviewAnalyticsPlugin reviewAnalyticsPlugin =
                new ReviewGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.review_analytics_plugin, reviewAnalyticsPlugin);

        IFellowTravelsAnalyticsPlugin fellowTravelsAnalyticsPlugin =
                new FellowTravelsGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.fellow_travels_analytics_plugin, fellowTravelsAnalyticsPlugin);

        IPictureOfDayAnalyticsPlugin pictureOfDayAnalyticsPlugin =
                new PictureOfDayGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.picture_of_day_analytics_plugin, pictureOfDayAnalyticsPlugin);

        IDrawerMenuAnalyticsPlugin drawerMenuAnalyticsPlugin =
                new DrawerMenuGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.drawer_menu_analytics_plugin, drawerMenuAnalyticsPlugin);

        IMapAnalyticsPlugin mapAnalyticsPlugin =
                new MapGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.map_analytics_plugin, mapAnalyticsPlugin);

        IContactUsAnalyticsPlugin contactUsAnalyticsPlugin =
                new ContactUsGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.contact_us_analytics_plugin, contactUsAnalyticsPlugin);

        ISettingsAnalyticsPlugin settingsAnalyticsPlugin =
                new SettingsGoogleAnalyticsPlugin(googleTracker);
        manager.addPlugin(R.id.settings_analytics_plugin, settingsAnalyticsPlugin);

        return manager;
    }

    /**
     * Catalog data comes through its own network client, is parsed as JSON, and can use the shared
     * cache and the default preferences. Requests get their access token from the supplied source,
     * which in practice is the user info manager.
     */
    private static ICatalogManager createCatalogManager(Context context, ICacheManager cacheManager,
                                                        IAccessTokenSource accessTokenSource) {
        ICatalogParser parser = new JsonCatalogParser();
        ICatalogNetworkClient networkClient = new DefaultCatalogNetworkClient(context);
        // PreferenceManager.getDefaultSharedPreferences returns the same per-app preferences file
        // every time. The catalog, user info, realty, settings and GCM managers therefore all
        // write keys into one shared namespace, and a key name reused by two of them would
        // collide.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new DefaultCatalogManager(parser, networkClient, cacheManager,
                preferences, accessTokenSource);
    }

    /**
     * The user info manager receives the image manager together with its own parser, network
     * client and the default preferences. It is the object whose login-status listeners the
     * favorites and GCM helpers register with.
     */
    private static IUserInfoManager createUserInfoManager(Context context, IImageManager imageManager) {
        ICatalogParser parser = new JsonCatalogParser();
        IUserInfoNetworkClient networkClient = new DefaultUserInfoNetworkClient(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new DefaultUserInfoManager(parser,
                networkClient, preferences, imageManager);
    }

    /**
     * Realty combines network results with a SQLite store reached through a DAO factory, and it
     * also reads the default preferences and an access token source.
     */
    private static IRealtyManager createRealtyManager(Context context, IAccessTokenSource accessTokenSource) {
        ICatalogParser parser = new JsonCatalogParser();
        IRealtyDaoFactory daoFactory = new RealtySQLiteDaoFactory(context);
        IRealtyNetworkClient networkClient = new DefaultRealtyNetworkClient(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new DefaultRealtyManager(parser, daoFactory,
                networkClient, preferences, accessTokenSource);
    }

    /**
     * Review requests carry tokens from the supplied source and have their responses parsed with a
     * fresh JSON parser.
     */
    private static IReviewManager createReviewManager(Context context, IAccessTokenSource accessTokenSource) {
        ICatalogParser parser = new JsonCatalogParser();
        IReviewNetworkClient networkClient = new DefaultReviewNetworkClient(context);
        return new DefaultReviewManager(parser, networkClient, accessTokenSource);
    }

    /**
     * The image manager pairs a network client with the shared cache; the audio manager below is
     * wired the same way, but without a Context of its own.
     */
    private static IImageManager createImageManager(Context context, ICacheManager cacheManager) {
        IImageNetworkClient networkClient = new DefaultImageNetworkClient(context);
        return new DefaultImageManager(context, networkClient, cacheManager);
    }

    private static IAudioManager createAudioManager(Context context, ICacheManager cacheManager) {
        IAudioNetworkClient networkClient = new DefaultAudioNetworkClient(context);
        return new DefaultAudioManager(networkClient, cacheManager);
    }

    /**
     * The favorites store is built bottom-up: an SQLite open helper, then a DAO on top of it, then
     * the manager. The manager also gets a network client and the user info manager.
     */
    private static IFavoritesManager createFavoritesManager(Context context, IUserInfoManager userInfoManager) {
        ICatalogParser parser = new JsonCatalogParser();
        FavoritesDbSQLiteOpenHelper sqliteOpenHelper = new FavoritesDbSQLiteOpenHelper(context);
        IFavoritesDao dao = new FavoritesSQLiteDao(sqliteOpenHelper);
        IFavoritesNetworkClient networkClient = new DefaultFavoritesNetworkClient(context);
        IFavoritesManager manager = new DefaultFavoritesManager(parser, dao,
                networkClient, userInfoManager);
        // The listener is registered only after the manager's constructor has finished, so the
        // user info manager never holds a reference to a half-built object. This is the only place
        // in this class that links favorites to login changes.
        userInfoManager.registerOnLoginStatusChangeListener(manager);
        return manager;
    }

    /**
     * Search delegates to the catalog and realty managers passed in, and has its own network
     * client and parser for the requests it makes itself.
     */
    private static ISearchManager createSearchManager(Context context, ICatalogManager catalogManager,
                                                      IRealtyManager realtyManager,
                                                      IAccessTokenSource accessTokenSource) {
        ISearchNetworkClient networkClient = new DefaultSearchNetworkClient(context);
        ICatalogParser parser = new JsonCatalogParser();
        return new DefaultSearchManager(catalogManager, realtyManager, networkClient,
                parser, accessTokenSource);
    }

    /**
     * Settings are backed only by the default SharedPreferences, so they live in the same file as
     * the other managers' preference keys.
     */
    private static ISettingsManager createSettingsManager(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new DefaultSettingsManager(preferences);
    }

    /**
     * The fellow travels, form and splash helpers below share one pattern: a fresh JSON parser,
     * their own network client, and either an access token source or the shared cache.
     */
    private static IFellowTravelsManager createFellowTravelsManager(Context context,
                                                                    IAccessTokenSource accessTokenSource) {
        ICatalogParser parser = new JsonCatalogParser();
        IFellowTravelsNetworkClient networkClient = new DefaultFellowTravelNetworkClient(context);
        return new DefaultFellowTravelsManager(parser,
                networkClient, accessTokenSource);
    }

    private static IFormManager createFormManager(Context context, IAccessTokenSource accessTokenSource) {
        ICatalogParser parser = new JsonCatalogParser();
        IFormNetworkClient networkClient = new DefaultFormNetworkClient(context);
        return new DefaultFormManager(parser, networkClient, accessTokenSource);
    }

    private static ISplashManager createSplashManager(Context context, ICacheManager cacheManager) {
        ICatalogParser parser = new JsonCatalogParser();
        ISplashNetworkClient networkClient = new DefaultSplashNetworkClient(context);
        return new DefaultSplashManager(parser, networkClient, cacheManager);
    }

    /**
     * The GCM manager gets the Google Cloud Messaging instance, the system NotificationManager, a
     * parser, its own network client, the default preferences and the user info manager.
     * NOTIFICATION_SERVICE is the Context constant, which this Application subclass inherits, so
     * it can be used even inside this static method.
     */
    private static IGcmManager createGcmManager(Context context, IUserInfoManager userInfoManager) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);
        ICatalogParser parser = new JsonCatalogParser();
        IGcmNetworkClient gcmNetworkClient = new DefaultGcmNetworkClient(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        IGcmManager manager = new DefaultGcmManager(gcm, notificationManager,
                parser, gcmNetworkClient, preferences, userInfoManager);
        // Just as with favorites, the GCM manager subscribes to login-status changes only after it
        // has been fully constructed.
        userInfoManager.registerOnLoginStatusChangeListener(manager);
        return manager;
    }
}
