/*
 * Presents two SharedPreferences editors as one. Each single-key call goes to the secondary editor
 * when its key is in secondaryKeys and to the primary editor otherwise, while apply, clear and
 * commit act on both.
 */
package com.lanrilor.storage;

import android.content.SharedPreferences;

import java.util.Set;

public class SplitPreferencesEditor implements SharedPreferences.Editor
{
    SharedPreferences.Editor primaryEditor;
    SharedPreferences.Editor secondaryEditor;
    /**
     * Checked at call time rather than copied, so later changes to this set change the routing of
     * later calls.
     */
    Set<String> secondaryKeys;

    public SplitPreferencesEditor(SharedPreferences.Editor primaryEditor, SharedPreferences.Editor secondaryEditor, Set<String> secondaryKeys)
    {
        this.primaryEditor = primaryEditor;
        this.secondaryEditor = secondaryEditor;
        this.secondaryKeys = secondaryKeys;
    }

    SharedPreferences.Editor editorForKey (String key)
    {
        if (secondaryKeys.contains(key))
        {
            return secondaryEditor;
        }
        else
        {
            return primaryEditor;
        }
    }

    @Override
    public void apply()
    {
        // The primary editor goes first here, while commit writes the secondary one first.
        primaryEditor.apply();
        secondaryEditor.apply();
    }

    @Override
    public SharedPreferences.Editor clear()
    {
        primaryEditor.clear();
        secondaryEditor.clear();
        return this;
    }

    @Override
    public boolean commit()
    {
        // Both commits run before the results are combined, so a failed secondary commit doesn't
        // stop the primary one; the result is true only if both succeed.
        boolean secondaryResult = secondaryEditor.commit();
        boolean primaryResult = primaryEditor.commit();

        return secondaryResult && primaryResult;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value)
    {
        return editorForKey(key).putBoolean(key, value);
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value)
    {
        return editorForKey(key).putFloat(key, value);
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value)
    {
        return editorForKey(key).putInt(key, value);
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value)
    {
        return editorForKey(key).putLong(key, value);
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value)
    {
        return editorForKey(key).putString(key, value);
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values)
    {
        return editorForKey(key).putStringSet(key, values);
    }

    @Override
    public SharedPreferences.Editor remove(String key)
    {
        // Removal goes to the same editor that would store the key, so a key is removed only from
        // the file it is routed to.
        return editorForKey(key).remove(key);
    }
}
