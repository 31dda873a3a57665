package ru.ralvodex.myugra.utils;

import java.util.Locale;

/**
 * String helpers for text shown on screen.
 */
public final class StringUtils {

    /** Separator that starts a new paragraph: an empty line between two parts. */
    public static final String ADD_NEW_LINE = "\n\n";
    /** Separator that only breaks the line. */
    public static final String BREAK_AT_NEW_LINE = "\n";

    private StringUtils() {
    }

    /**
     * Upper-cases the first character, e.g. "пн" gives "Пн". Null and "" are returned unchanged.
     */
    public static String capitalizeFirst(String source) {
        if (source == null || source.isEmpty()) {
            return source;
        }
        return source.substring(0, 1).toUpperCase(Locale.getDefault()) + source.substring(1);
    }
}
