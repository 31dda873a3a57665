package ru.ralvodex.myugra.utils;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public final class Debug {

    private Debug() {
    }

    /**
     * Logs at debug level. The tag comes from the source: a String is used as it is, a Class gives
     * its simple name, any other object the simple name of its class.
     */
    public static void logMessage(Object source, String message) {
        Log.d(getTag(source), String.valueOf(message));
    }

    private static String getTag(Object source) {
        String tag;
        if (source == null) {
            tag = "ugra";
        } else if (source instanceof String) {
            tag = (String) source;
        } else if (source instanceof Class) {
            tag = ((Class<?>) source).getSimpleName();
        } else {
            tag = source.getClass().getSimpleName();
        }
        return tag;
    }
}
