/*
 * Reports the feedback screen through the Google tracker wrapper: a screen view when the screen
 * resumes and a call event when the contact dialog is opened, both under one shared name.
 */
package ru.ralvodex.myugra.contactus;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;

/**
 * Плагин системы аналитики для блока "Обратная связь"
 */
public final class ContactUsGoogleAnalyticsPlugin extends GoogleAnalyticsPlugin
        implements IContactUsAnalyticsPlugin {

    /**
     * Used both as the screen name and as the event category.
     */
    private final static String CONTACT_US = "Обратная связь";

    /**
     * Constructor of GoogleAnalyticsPlugin
     *
     * @param trackerWrapper instance of {@link GoogleTrackerWrapper}
     */
    public ContactUsGoogleAnalyticsPlugin(GoogleTrackerWrapper trackerWrapper) {
        super(trackerWrapper);
    }

    @Override
    public void onContactUsScreenResume() {
        trackScreen(CONTACT_US);
    }

    @Override
    public void onContactUsPhoneClick() {
        String category = CONTACT_US;
        String action = "Телефон";
        String label = "Звонок";
        // Category, action and label are passed to the inherited trackEvent in that order.
        trackEvent(category, action, label);
    }

}
