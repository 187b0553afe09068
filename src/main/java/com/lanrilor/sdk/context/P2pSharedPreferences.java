/*
 * Splits one preferences view across two stores. Keys that P2pKeys recognises are read from and
 * written to a private "p2pfile" SharedPreferences, and all other keys go to the parent secure
 * preferences. Each getter and contains checks the key set first, edit hands out an editor that
 * routes writes the same way, and getAll merges both stores.
 */
package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.lanrilor.storage.SplitPreferencesEditor;

import java.util.Map;
import java.util.Set;

class P2pSharedPreferences extends SecurePreferencesImpl
{
    private static final int PRIVATE_MODE = 1;
    SharedPreferences p2pPreferences;

    P2pSharedPreferences(Context context)
    {
        super(PRIVATE_MODE, context);
        p2pPreferences = context.getSharedPreferences("p2pfile", Context.MODE_PRIVATE);
        // Loads the key set here, before any routing call can consult it.
        P2pKeys.init();
    }

    @Override
    public boolean contains(String key)
    {
        // Routing is decided per key, so here a p2p key is looked up only in the p2p store.
        if(P2pKeys.isP2pKey(key))
        {
            return p2pPreferences.contains(key);
        }
        else return super.contains(key);
    }

    @Override
    public Editor edit()
    {
        // Pairs the parent editor with the p2p editor and the p2p key set, so writes through one
        // Editor can reach either store.
        return new SplitPreferencesEditor(super.edit(), p2pPreferences.edit(), P2pKeys.getKeys());
    }

    @Override
    public Map<String, String> getAll()
    {
        final Map all = super.getAll();

        // Added after the parent's entries, so a key present in both stores reports the p2p value.
        all.putAll(p2pPreferences.getAll());
        return all;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue)
    {
        if(P2pKeys.isP2pKey(key))
        {
            return p2pPreferences.getBoolean(key, defaultValue);
        }
        else return super.getBoolean(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue)
    {
        if(P2pKeys.isP2pKey(key))
        {
            return p2pPreferences.getFloat(key, defaultValue);
        }
        else return super.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue)
    {
        if(P2pKeys.isP2pKey(key))
        {
            return p2pPreferences.getInt(key, defaultValue);
        }
        else return super.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue)
    {
        if(P2pKeys.isP2pKey(key))
        {
            return p2pPreferences.getLong(key, defaultValue);
        }
        else return super.getLong(key, defaultValue);
    }

    @Override
    @Nullable
    public String getString(String key, String defaultValue)
    {
        if(P2pKeys.isP2pKey(key))
        {
            return p2pPreferences.getString(key, defaultValue);
        }
        else return super.getString(key, defaultValue);
    }

    @Override
    @Nullable
    public Set<String> getStringSet(String key, Set<String> defaultValues)
    {
        if(P2pKeys.isP2pKey(key))
        {
            return p2pPreferences.getStringSet(key, defaultValues);
        }
        else return super.getStringSet(key, defaultValues);
    }
}
