/* Stand-in for Google Analytics' GoogleAnalytics: one per application; makes trackers that keep
 * their hits and send nothing. */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mApplicationContext;
    private final List<Tracker> mTrackers = new ArrayList<Tracker>();

    private GoogleAnalytics(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplicationContext != applicationContext) {
            sInstance = new GoogleAnalytics(applicationContext);
        }
        return sInstance;
    }

    /**
     * The configuration resource is not read; the tracker only keeps hits.
     */
    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        mTrackers.add(tracker);
        return tracker;
    }

    public synchronized List<Tracker> getTrackers() {
        return Collections.unmodifiableList(new ArrayList<Tracker>(mTrackers));
    }
}
