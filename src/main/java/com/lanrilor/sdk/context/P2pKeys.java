package com.lanrilor.sdk.context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The preference keys kept in the shared "p2pfile" store instead of the secure store: the console
 * host and group id, which the P2P channels build their ids from.
 */
final class P2pKeys {

    private static Set<String> keys = Collections.emptySet();

    private P2pKeys() {
    }

    static synchronized void init() {
        if (keys.isEmpty()) {
            Set<String> p2pKeys = new HashSet<>();
            p2pKeys.add("host");
            p2pKeys.add("groupId");
            keys = Collections.unmodifiableSet(p2pKeys);
        }
    }

    static boolean isP2pKey(String key) {
        return keys.contains(key);
    }

    static Set<String> getKeys() {
        return keys;
    }
}
