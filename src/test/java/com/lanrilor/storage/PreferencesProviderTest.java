package com.lanrilor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.crypto.CipherStore;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.databases.DataBaseFactory;
import com.lanrilor.storage.databases.DatabaseApi;

import java.nio.charset.StandardCharsets;

/**
 * The secure preferences provider (manifest authority ${applicationId}.securepreferences) and the
 * SQLCipher database awsdk.db beneath it. The provider serves only callers whose signature is on
 * the product's trusted lists, which are hidden strings here: so the SDK's own writes are refused
 * on this host, and the database is driven as the provider drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        KoinBootstrap.INSTANCE.startKoin(app);
    }

    @After
    public void stop() {
        DataBaseFactory.getInstance().wipeAll(app);
        CipherStore.clearStore(app);
        SDKContextHolder.resetInstance(); // the next test finds the SDK idle again
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void theProviderRefusesACallerItCannotTrust() {
        SDKContext sdk = SDKContextHolder.getInstance();
        sdk.setPayload(app, "1234abcd".getBytes(StandardCharsets.UTF_8));
        Uri table = Uri.parse("content://" + app.getPackageName() + ".securepreferences/appSettingsTable");
        ContentValues row = new ContentValues();
        row.put(DatabaseContract.SETTINGS_KEY_COLUMN, "server");
        row.put(DatabaseContract.SETTINGS_VALUE_COLUMN, "console.example");

        assertNull(app.getContentResolver().insert(table, row));
        assertFalse(sdk.getPreferences("core-test").edit().putString("server", "console.example").commit());
    }

    @Test
    public void theSecureDatabaseReplacesASettingOfTheSameCategoryAndKey() {
        // its key is a raw key the SDK's master key wraps
        SDKContextHolder.getInstance().setPayload(app, "1234abcd".getBytes(StandardCharsets.UTF_8));
        DatabaseApi db = DataBaseFactory.getInstance().getDatabase(app, DataBaseFactory.SECURE_DATABASE);
        db.replace(DatabaseContract.APP_SETTINGS_TABLE, "foo", setting("core-test", "server", "old.example"));
        db.replace(DatabaseContract.APP_SETTINGS_TABLE, "foo", setting("core-test", "server", "console.example"));
        db.replace(DatabaseContract.APP_SETTINGS_TABLE, "foo", setting("other", "server", "other.example"));

        try (Cursor rows = db.queryGrouped(DatabaseContract.APP_SETTINGS_TABLE, null, DatabaseContract.CATEGORY_AND_KEY_SELECTION,
                new String[]{"core-test", "server"}, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("console.example", rows.getString(rows.getColumnIndex(DatabaseContract.SETTINGS_VALUE_COLUMN)));
        }
        assertTrue(app.getDatabasePath("awsdk.db").exists());

        DataBaseFactory.getInstance().wipeAll(app);
        assertFalse(app.getDatabasePath("awsdk.db").exists());
    }

    private static ContentValues setting(String category, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.SETTINGS_CATEGORY_COLUMN, category);
        values.put(DatabaseContract.SETTINGS_KEY_COLUMN, key);
        values.put(DatabaseContract.SETTINGS_VALUE_COLUMN, value);
        return values;
    }
}
