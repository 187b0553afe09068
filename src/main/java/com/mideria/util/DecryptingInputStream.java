package com.mideria.util;

/**
 * Records a collection step of the one-time password screen in the debug log.
 */
public final class DecryptingInputStream {

    private DecryptingInputStream() {
    }

    public static void log(String message, int collectionId) {
        Log.debug(message, collectionId);
    }
}
