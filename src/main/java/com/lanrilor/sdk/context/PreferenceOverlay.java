package com.lanrilor.sdk.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.collection.ArraySet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache for pending values
 * @exclude
 */
final class PreferenceOverlay
{
    /**
     * Compared by identity, so no stored string can collide with it.
     */
    private final static Object DELETED_MARKER = new Object();   // marks a value that is pending removal

    /**
     * Maps each key to its pending string value or to DELETED_MARKER.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean cleared = false;

    /**
     * The clear runs before the batch, so changes in the same batch survive it. Type 1 puts extra
     * under the key held in value, and type 2 marks that key deleted. Other types are ignored.
     */
    void applyChanges(Set<ContextToken> value, boolean clear) {
        if(clear) {
            values.clear();
            this.cleared = true;
        }

        //--- parse ---
        for(ContextToken change : value){
            switch (change.type){
                case 1: {
                    //--- value item add ---
                    values.put(change.value, change.extra);
                }
                break;
                case 2:{
                    //--- value item delete ---
                    values.put(change.value, DELETED_MARKER);
                }
                break;
            }
        }
    }

    /**
     * Also resets cleared, so persisted values show through again afterwards.
     */
    void clearAll(){
        //--- clear all ---
        values.clear();
        this.cleared = false;
    }

    /**
     * An entry is removed only while it still holds what this batch set. If a later batch
     * overwrote the key, the newer value stays. Entries wiped by a clear are not restored.
     */
    void revertChanges(Set<ContextToken> value, boolean clear) {
        if(clear) {
            this.cleared = false;
        }

        //--- parse ---
        for(ContextToken change : value){
            Object original = values.get(change.value);
            Object operation = null;

            switch (change.type){
                case 1: operation = change.extra; break;
                case 2: operation = DELETED_MARKER; break;
            }
            if(original != null && original.equals(operation)){
                values.remove(change.value); //--- remove reverted change ---
            }
        }
    }

    boolean hasValue(String key) {
        return getValue(key) != null;
    }

    /**
     * Returns null both for a pending delete and for a key the overlay does not hold. Use
     * isKeyOverridden to tell them apart.
     */
    @Nullable
    String getValue(String key)
    {
        Object value = values.get(key);
        if(value != null && value.equals(DELETED_MARKER)) {
            value = null;
        }
        return (String) value;
    }

    /**
     * Gets a set representation of this overlay pending changes
     * @return a unordered set of the pending changes represented by this overlay
     */
    @NonNull
    Set<ContextToken> toChanges(){
        Set<ContextToken> changes = new ArraySet<>();
        for (String key : values.keySet())
        {
            Object value = values.get(key);
            int itemType = value == DELETED_MARKER ? 2 : 1;
            // Entries holding null are skipped. The cleared flag is not part of the result, so
            // callers must read isCleared separately.
            if(value != null) {
                ContextToken change = new ContextToken(itemType, key, value.toString());
                changes.add(change);
            }
        }
        return changes;
    }

    public boolean isCleared() {
        return cleared;
    }

    /**
     * Check if overlay contains pending values for the given key
     * @param key value key
     * @return true if the key has pending changes
     */
    boolean isKeyOverridden(String key){
        // Once cleared, every key counts as overridden, since persisted values must no longer
        // show.
        return isCleared() || values.containsKey(key);
    }

    /**
     * Returns a copy of the provided values with the operations in this overlay applied
     * @param values persistent values
     * @return the applied values with the overlay changes
     */
    Map<String, String> applyOverrides(Map<String, String> values){
        // Example: persisted {a=1, b=2} with overlay {b=deleted, c=3} gives {a=1, c=3}, or {c=3}
        // if cleared. The input map is not modified.
        Map<String, String> finalValues = new LinkedHashMap<>();
        if(!isCleared()) {
            finalValues.putAll(values);
        }

        Iterator<Map.Entry<String, Object>> itv = this.values.entrySet().iterator();
        while (itv.hasNext())
        {
            Map.Entry<String, Object> entry = itv.next();
            if(entry.getValue() == DELETED_MARKER){
                //--- remove ---
                finalValues.remove(entry.getKey());
                continue;
            }
            finalValues.put(entry.getKey(), (String)entry.getValue()); //--- APPLY ---
        }

        return finalValues;
    }

}
