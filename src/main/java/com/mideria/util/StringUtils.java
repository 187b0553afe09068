package com.mideria.util;

/**
 * Text checks of the workflow dialogs.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** True when the text holds anything besides white space. */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
