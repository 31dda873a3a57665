/*
 * Analytics hooks for the contact-us screen, registered under the resource id in ID.
 */
package ru.ralvodex.myugra.contactus;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;

public interface IContactUsAnalyticsPlugin extends IAnalyticsPlugin {
    int ID = R.id.contact_us_analytics_plugin;

    void onContactUsScreenResume();

    void onContactUsPhoneClick();
}
