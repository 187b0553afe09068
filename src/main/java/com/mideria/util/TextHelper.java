package com.mideria.util;

/**
 * Text checks of the workflow control.
 */
public final class TextHelper {

    private TextHelper() {
    }

    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }
}
