package ru.ralvodex.myugra.utils;

import java.util.regex.Pattern;

/**
 * Checks for form input.
 */
public final class StringValidator {

    private StringValidator() {
    }

    /**
     * True when the whole string matches the regular expression. Null never matches.
     */
    public static boolean checkRegexp(String source, String regexp) {
        return source != null && Pattern.matches(regexp, source);
    }

    /**
     * True when the string has something besides whitespace.
     */
    public static boolean validateNotEmpty(String source) {
        return source != null && source.trim().length() > 0;
    }

    /**
     * True when the string contains any whitespace character, e.g. "pass word".
     */
    public static boolean checkSpace(String source) {
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
