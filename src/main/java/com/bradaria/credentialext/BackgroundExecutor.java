/*
 * Lazily creates one single-thread executor that every caller shares, so submitted tasks run one
 * at a time in submission order.
 */
package com.bradaria.credentialext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    private static ExecutorService executor;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }
}
