/*
 * Holds lists of schemes, categories and actions read from JSON by Gson and turns them into an
 * Android IntentFilter. Equality and hashing are based on the three lists, and toString writes the
 * spec back out as JSON.
 */
package com.lanrilor.sdk.aidl.oem;

import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OEMFilterSpec {

    private static final int HASH_MULTIPLIER = 31;

    @SerializedName("scheme")
    private final List<String> schemes;

    @SerializedName("category")
    private final List<String> categories;

    @SerializedName("actions")
    private final List<String> actions;

    public OEMFilterSpec(@NonNull List<String> schemes, @NonNull List<String> categories, @NonNull List<String> actions) {
        this.schemes = schemes;
        this.categories = categories;
        this.actions = actions;
    }

    public static OEMFilterSpec fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        // An empty or null string returns null before Gson is called. A null result from Gson also
        // returns null.
        OEMFilterSpec spec = new Gson().fromJson(json, OEMFilterSpec.class);
        if (spec == null) {
            return null;
        }
        // Gson fills the fields directly and skips the constructor, so a missing key leaves that
        // list null. Rebuilding with empty lists lets toIntentFilter, equals and hashCode use the
        // lists without null checks.
        return new OEMFilterSpec(spec.schemes != null ? spec.schemes : new ArrayList<String>(),
                spec.categories != null ? spec.categories : new ArrayList<String>(),
                spec.actions != null ? spec.actions : new ArrayList<String>());
    }

    public IntentFilter toIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : actions) {
            intentFilter.addAction(action);
        }

        for (String scheme : schemes) {
            intentFilter.addDataScheme(scheme);
        }

        for (String category : categories) {
            intentFilter.addCategory(category);
        }

        return intentFilter;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof OEMFilterSpec)) {
            return false;
        }

        if (object == this) {
            return true;
        }

        OEMFilterSpec filterSpec = (OEMFilterSpec) object;
        // List equality depends on order, so schemes ["a","b"] and ["b","a"] are not equal.
        return schemes.equals(filterSpec.schemes)
                && categories.equals(filterSpec.categories)
                && actions.equals(filterSpec.actions);
    }

    @Override
    public int hashCode() {
        return (schemes.hashCode() + categories.hashCode() + actions.hashCode()) * HASH_MULTIPLIER;
    }

    @Override
    public String toString() {
        // The keys match the SerializedName values, so fromJson can parse this output again.
        return new Gson().toJson(this);
    }
}
