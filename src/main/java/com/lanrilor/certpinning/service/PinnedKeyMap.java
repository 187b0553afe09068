/*
 * Turns a JSON object whose keys each map to an array of strings into a list of PinnedKeyEntry,
 * one per key, in the order the object's key iterator yields them. For {"a": ["h1", "h2"]} it
 * holds one entry with keyName "a" and values ["h1", "h2"].
 */
package com.lanrilor.certpinning.service;

import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PinnedKeyMap {
    private final List<PinnedKeyEntry> entries;

    PinnedKeyMap(JSONObject jsonObject) throws JSONException {
        ArrayList<PinnedKeyEntry> collection = new ArrayList<>();

        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {

            String keyName = iter.next();

            // A key whose value is not an array throws JSONException out of the constructor, so no
            // partial map is built.
            JSONArray keyHashes = jsonObject.getJSONArray(keyName);

            ArrayList<String> appKeyHashList = new ArrayList<>(keyHashes.length());
            // The entry is created before its list is filled; because it holds the same list
            // object, the loop below populates it.
            PinnedKeyEntry entry = new PinnedKeyEntry(keyName, appKeyHashList);
            for (int i = 0; i < keyHashes.length(); i++) {
                String keyHash = keyHashes.getString(i);
                appKeyHashList.add(keyHash);
            }

            collection.add(entry);
        }

        this.entries = collection;
    }

    /**
     * Returns the internal list itself, so callers see and can change the stored entries.
     */
    public List<PinnedKeyEntry> getEntries() {
        return entries;
    }

    public static class PinnedKeyEntry {
        public final String keyName;
        public final List<String> values;

        public PinnedKeyEntry(String keyName, List<String> values) {
            this.keyName = keyName;
            this.values = values;
        }
    }
}
