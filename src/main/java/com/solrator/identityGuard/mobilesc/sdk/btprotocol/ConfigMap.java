package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A ConfigMap is a map of String keys with String values.
 */
class ConfigMap extends HashMap<String, String> implements Serializable
{
    /**
     * Extends HashMap<String, String> with a small starting capacity, since few entries are
     * expected.
     */
    private static final long serialVersionUID = -5568935263930164815L;

    /**
     * Create a new ConfigMap.
     */
    ConfigMap()
    {
        super(3);
    }

}
