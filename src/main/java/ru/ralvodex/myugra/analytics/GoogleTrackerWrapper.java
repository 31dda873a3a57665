/*
 * Wraps one Google Analytics tracker built from an XML config resource and sends hit maps through
 * it, setting the screen name first when one is given. In debug mode each send, screen name and
 * parameter is written to the error log as tag-like text.
 */
package ru.ralvodex.myugra.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import ru.ralvodex.myugra.R;

public final class GoogleTrackerWrapper {

    public static final int RELEASE_TRACKER_CONFIG = R.xml.google_tracker_release;

    private static final String TAG = GoogleTrackerWrapper.class.getSimpleName();

    private final Tracker mTracker;

    private final boolean mDebug;

    public GoogleTrackerWrapper(Context context, int trackerConfig, boolean debug) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        mTracker = analytics.newTracker(trackerConfig);
        mDebug = debug;
    }

    /**
     * A non-null screen name is set on the tracker itself, so it also applies to later hits sent
     * without one.
     */
    public void send(String screenName, Map<String, String> params) {
        if (mDebug) {
            Log.e(TAG, "send()");
        }
        if (screenName != null) {
            logScreenName(screenName);
            mTracker.setScreenName(screenName);
        }
        logParams(params);
        mTracker.send(params);
    }

    @SuppressWarnings("ConstantConditions")
    public void send(Map<String, String> params) {
        // Passing null leaves the tracker's current screen name in place.
        send(null, params);
    }

    private void logScreenName(String screenName) {
        if (mDebug) {
            StringBuilder message = new StringBuilder("<screenName>");
            message.append(screenName).append("</screenName>");
            Log.e(TAG, message.toString());
        }
    }

    /**
     * Each entry becomes its own log line; for example, key x with value 5 logs <x>5</x>.
     */
    private void logParams(Map<String, String> params) {
        if (mDebug) {
            for (String paramKey : params.keySet()) {
                StringBuilder sb = new StringBuilder();
                String paramValue = params.get(paramKey);
                sb.append("<").append(paramKey).append(">");
                sb.append(paramValue);
                sb.append("</").append(paramKey).append(">");
                Log.e(TAG, sb.toString());
            }
        }
    }
}
