/*
 * Scopes the app-settings table of SecurePreferencesImpl (mode 2) to one category. Inserts tag
 * each row with the category, and every query, update and delete selects on it. The inherited
 * load, merge and commit code calls these overrides, so instances with different categories share
 * one table without seeing each other's keys.
 */
package com.lanrilor.sdk.context;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

class AppPreferences extends SecurePreferencesImpl
{
    private static final String TAG_NAME = "AppSharedPreferences";
    /* app settings mode of SecurePreferencesImpl */
    private static final int APP_MODE = 2;

    //default constructor to support unit test cases.
    @VisibleForTesting
    protected AppPreferences()
    {
        // Goes through the base test constructor, so context, mode and contentUri stay unset and
        // no load is queued.
        category = null;
    }

    public AppPreferences(Context context)
    {
        // Without an explicit category, rows are filed under "app".
        this(context, "app");
    }

    public AppPreferences(Context context, @NonNull String category)
    {
        // The base constructor assigns category before it queues the background load, so
        // queryAllRows already filters on it.
        super(APP_MODE, context, category);
    }

    @NonNull
    protected Builder newDeleteOperation(String key)
    {
        // Selection arguments are supplied as category, then key.
        return ContentProviderOperation.newDelete(contentUri).withSelection(com.lanrilor.storage.DatabaseContract.CATEGORY_AND_KEY_SELECTION, new String[]{category, key});
    }

    @NonNull
    protected Builder newInsertOperation(String key, String value)
    {
        return ContentProviderOperation.newInsert(contentUri).withValue("settingsCategory", category)
                .withValue(com.lanrilor.storage.DatabaseContract.SETTINGS_KEY_COLUMN, key).withValue(com.lanrilor.storage.DatabaseContract.SETTINGS_VALUE_COLUMN, value);
    }

    @NonNull
    protected Builder newUpdateOperation(String key, String value)
    {
        // withExpectedCount(1) makes applyBatch throw OperationApplicationException unless exactly
        // one row was updated.
        return ContentProviderOperation.newUpdate(contentUri).withSelection(com.lanrilor.storage.DatabaseContract.CATEGORY_AND_KEY_SELECTION, new String[]{category, key}).withValue(com.lanrilor.storage.DatabaseContract.SETTINGS_VALUE_COLUMN, value).withExpectedCount(1);
    }

    @Override
    protected int deleteAllRows()
    {
        String deleteSettingsLog = "delete all settings for category " + category;
        // Removes only this category's rows when a merge carries a clear.
        return context.getContentResolver().delete(contentUri, "settingsCategory = ?", new String[]{category});
    }

    @Override
    protected Cursor queryAllRows()
    {
        return context.getContentResolver().query(contentUri, projection, "settingsCategory = ?", new String[]{category}, null);
    }

    @Override
    protected Cursor queryKeyRow(String key)
    {
        return context.getContentResolver().query(contentUri, projection, com.lanrilor.storage.DatabaseContract.CATEGORY_AND_KEY_SELECTION, new String[]{category, key}, null);
    }
}
