package se.synenia.media.reader.utils;

/**
 * String checks.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @return true when the string has a character other than white space
     */
    public static boolean isNotBlankOrEmpty(String string) {
        return string != null && !string.trim().isEmpty();
    }
}
