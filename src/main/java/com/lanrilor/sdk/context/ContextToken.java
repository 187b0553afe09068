/*
 * Value object tagging a value as either a pair with an extra string or a single value. createPair
 * and createSingle fix the type.
 */
package com.lanrilor.sdk.context;

class ContextToken {

    public static final int TYPE_PAIR = 1;
    public static final int TYPE_SINGLE = 2;

    final int type;
    final String value;
    final String extra;


    ContextToken(final int type, final String val, final String ken) {
        this.type = type;
        this.value = val;
        this.extra = ken;
    }

    static ContextToken createPair(String value, String extra) {
        return new ContextToken(TYPE_PAIR, value, extra);
    }

    static ContextToken createSingle(String value) {
        return new ContextToken(TYPE_SINGLE, value, null);
    }

    /**
     * Equality compares type and value only, so two pairs that differ only in extra are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContextToken that = (ContextToken) o;

        if (type != that.type)
            return false;
        if (value != null ? !value.equals(that.value) : that.value != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes value alone, which stays consistent with equals because equal tokens share a
        // value.
        return value != null ? value.hashCode() : 0;
    }
}
