/*
 * Stores property values by integer key in a map guarded by its own lock, and reads them back with
 * a type check so a value of the wrong type reads as absent.
 */
package com.pspdfkit.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An annotation's properties, keyed by the kit's numeric property keys.
 */
public class AnnotationProperties {

    @NonNull private final Map<Integer, Object> values;

    public AnnotationProperties() {
        values = new HashMap<>();
    }

    /** A copy of the other annotation's properties. */
    public AnnotationProperties(@NonNull AnnotationProperties other) {
        // Locks the other instance's map while copying so a concurrent set on it can't change it
        // mid-copy.
        synchronized (other.values) {
            values = new HashMap<>(other.values);
        }
    }

    public void set(int key, @Nullable Object value) {
        synchronized (values) {
            // Storing null removes the key, so a null value and a missing key read the same.
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }

    @Nullable
    public <T> T get(int key, @NonNull Class<T> type) {
        synchronized (values) {
            Object value = values.get(key);
            // A stored Integer 5 read as Float gives null here, and getFloat then returns its
            // default rather than throwing ClassCastException.
            return type.isInstance(value) ? type.cast(value) : null;
        }
    }

    @NonNull
    public <T> T get(int key, @NonNull Class<T> type, @NonNull T defaultValue) {
        T value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <T> T get(int key, @NonNull T defaultValue) {
        // The default's runtime class is the type checked, so a stored value only matches when it
        // is an instance of that class.
        return get(key, (Class<T>) defaultValue.getClass(), defaultValue);
    }

    public int getInt(int key, int defaultValue) {
        // The non-null default means this never yields null, so unboxing to int can't throw.
        return get(key, Integer.class, defaultValue);
    }

    public float getFloat(int key, float defaultValue) {
        return get(key, Float.class, defaultValue);
    }

    @Nullable
    public String getString(int key) {
        return get(key, String.class);
    }

    public boolean getBoolean(int key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }
}
