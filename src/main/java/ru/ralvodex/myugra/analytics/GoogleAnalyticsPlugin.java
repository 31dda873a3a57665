/*
 * Base class for Google Analytics plugins. Subclasses build screen-view and event hits with the
 * helpers here, which fill the standard event fields and pass the built parameter map to the
 * shared tracker wrapper. The overloads that take a builder let a subclass set extra fields first;
 * the others start from an empty builder. The constants give subclasses shared action, label and
 * index values.
 */
package ru.ralvodex.myugra.analytics;

import com.google.android.gms.analytics.HitBuilders;

public abstract class GoogleAnalyticsPlugin implements IAnalyticsPlugin {

    protected static final String ACTION_MESSAGE = "Сообщение";
    protected static final String ACTION_SCROLL = "Скрол";

    protected static final String CARD = "Карточка";

    /**
     * Consecutive indices from 1 to 18 for subclasses to use; this class never reads them itself.
     */
    protected static final int INDEX_HAS_LONG_DESCRIPTION = 1;
    protected static final int INDEX_CATEGORY = 2;
    protected static final int INDEX_SUBCATEGORY = 3;
    protected static final int INDEX_HAS_IMAGE_LIST = 4;
    protected static final int INDEX_HAS_FACEBOOK = 5;
    protected static final int INDEX_HAS_TWITTER = 6;
    protected static final int INDEX_HAS_INSTAGRAM = 7;
    protected static final int INDEX_HAS_WWW = 8;
    protected static final int INDEX_HAS_YOUTUBE = 9;
    protected static final int INDEX_HAS_AUDIO = 10;
    protected static final int INDEX_HAS_WORK_TIME = 11;
    protected static final int INDEX_HAS_EMAIL = 12;
    protected static final int INDEX_HAS_PHONES = 13;
    protected static final int INDEX_HAS_VKONTAKTE = 14;
    protected static final int INDEX_RATING = 15;
    protected static final int INDEX_EMPTY_DATE = 16;
    protected static final int INDEX_AUTH_TYPE = 17;
    protected static final int INDEX_CITY = 18;

    protected final GoogleTrackerWrapper mTrackerWrapper;

    public GoogleAnalyticsPlugin(GoogleTrackerWrapper trackerWrapper) {
        mTrackerWrapper = trackerWrapper;
    }

    protected final void trackScreen(String screenName) {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        trackScreen(screenName, builder);
    }

    /**
     * The builder may already hold fields set by a subclass, and the screen name goes separately
     * so the wrapper can set it on the tracker before sending.
     */
    protected final void trackScreen(String screenName, HitBuilders.ScreenViewBuilder builder) {
        mTrackerWrapper.send(screenName, builder.build());
    }

    /**
     * Category, action, label and value overwrite whatever the builder held for those fields, and
     * every other field already set on it is kept.
     */
    protected final void trackEvent(String category, String action, String label, long value,
                                    HitBuilders.EventBuilder builder) {

        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        builder.setValue(value);

        mTrackerWrapper.send(builder.build());
    }

    protected final void trackEvent(String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        trackEvent(category, action, label, value, builder);
    }

    /**
     * Same as the valued overload, but the event value stays as the builder has it, which is unset
     * for a fresh builder.
     */
    protected final void trackEvent(String category, String action, String label,
                                    HitBuilders.EventBuilder builder) {
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);

        mTrackerWrapper.send(builder.build());
    }

    protected final void trackEvent(String category, String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        trackEvent(category, action, label, builder);
    }
}
