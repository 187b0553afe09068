package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * One transaction detail of a security challenge.
 */
public class NameValue implements Serializable {

    private final String name;
    private final String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
