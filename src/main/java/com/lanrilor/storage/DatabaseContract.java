/*
 * Collects the names and SQL text for the SDK's local SQLite store: table and column names,
 * selection strings whose ? placeholders take bound arguments, CREATE statements for the settings,
 * credential and clipboard tables, and the steps that move the app settings table to a
 * per-category layout. Selections are built from the column constants, so renaming a column
 * changes the schema and the queries together.
 */
package com.lanrilor.storage;

public class DatabaseContract
{

    /**
     * Filled in by String.format; for example String.format(DROP_TABLE_FORMAT, CLIPBOARD_TABLE)
     * gives DROP TABLE IF EXISTS clipboardTable, which does nothing when the table is absent.
     */
    public static final String DROP_TABLE_FORMAT = "DROP TABLE IF EXISTS %s";

    public static final String SDK_SETTINGS_TABLE = "sdkSettingsTable";
    public static final String APP_SETTINGS_TABLE = "appSettingsTable";
    public static final String CREDENTIAL_TABLE = "credentialTable";
    public static final String CLIPBOARD_TABLE = "clipboardTable";
    public static final String CLEAR_SHARED_PREFERENCE= "clearSharedPreference";
    public static final String DATABASE_NAME = "awsdk.db";
    public static final String DATABASE_NAME_V2 = "awsdk2.db";
    public static final int DATABASE_VERSION = 11;
    public static final int PREVIOUS_DATABASE_VERSION = 10;
    /** Schema versions, one per upgrade step of the secure database. */
    public static final int DB_VERSION_UPDATE_2 = 2;
    public static final int DB_VERSION_UPDATE_3 = 3;
    public static final int DB_VERSION_UPDATE_5 = 5;
    public static final int DB_VERSION_UPDATE_6 = 6;
    public static final int DB_VERSION_UPDATE_7 = 7;
    public static final int DB_VERSION_UPDATE_8 = 8;
    public static final int DB_VERSION_UPDATE_9 = 9;
    public static final int DB_VERSION_UPDATE_10 = 10;
    public static final int DB_VERSION_UPDATE_11 = 11;

    public static final String ID_COLUMN = "_id";
    public static String SETTINGS_KEY_COLUMN = "settingsKey";
    public static String SETTINGS_VALUE_COLUMN = "settingsValue";
    public static final String SETTINGS_CATEGORY_COLUMN = "settingsCategory";
    public static final String CATEGORY_SELECTION =  SETTINGS_CATEGORY_COLUMN + " = ?";

    public static final String CLIP_DATA_COLUMN = "clipData";
    public static final String CLIP_MIME_TYPE_COLUMN = "clipMimeType";
    public static final String CLIP_PACKAGE_COLUMN = "clipPackage";

    public static final String APP_CATEGORY = "app";
    /**
     * Plain CREATE INDEX without IF NOT EXISTS, so running it when idx_name_category already
     * exists raises an SQL error.
     */
    public static final String CREATE_CATEGORY_INDEX = "CREATE INDEX idx_name_category on appSettingsTable(settingsCategory);";
    public static final String KEY_SELECTION = SETTINGS_KEY_COLUMN + "=?";
    /**
     * Binds two arguments in order, category then key, for example {"app", "theme"}.
     */
    public static final String CATEGORY_AND_KEY_SELECTION = CATEGORY_SELECTION + " AND " + SETTINGS_KEY_COLUMN + " = ?";
    /**
     * The bound argument is a LIKE pattern, so callers add % or _ wildcards themselves; without
     * them it matches only the exact key.
     */
    public static final String KEY_LIKE_SELECTION = DatabaseContract.SETTINGS_KEY_COLUMN + " LIKE ?";

    public static final String CREATE_SDK_SETTINGS_TABLE =
            "create table " + SDK_SETTINGS_TABLE
                    + "(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + SETTINGS_KEY_COLUMN + " TEXT NOT NULL  UNIQUE,"
                    + SETTINGS_VALUE_COLUMN + " TEXT NOT NULL );";

    /**
     * Keys are unique per category rather than globally, so one key can hold different values
     * under two categories. ON CONFLICT REPLACE makes an insert of an existing (category, key)
     * pair delete the old row and keep the new one. Rows inserted without a category get app.
     */
    public static final String CREATE_APP_SETTINGS_TABLE =
            "CREATE TABLE " + APP_SETTINGS_TABLE
                    + "(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + SETTINGS_CATEGORY_COLUMN + " TEXT DEFAULT '" + APP_CATEGORY + "', "
                    + SETTINGS_KEY_COLUMN + " TEXT NOT NULL, "
                    + SETTINGS_VALUE_COLUMN + " TEXT, "
                    + "UNIQUE(" + SETTINGS_CATEGORY_COLUMN + ", " + SETTINGS_KEY_COLUMN + ") ON CONFLICT REPLACE"
                    + ");";

    public static final String[] CREATE_KEY_INDEX = {"CREATE INDEX idx_name_key on appSettingsTable(" + SETTINGS_KEY_COLUMN + ");"};
    /**
     * Runs in array order. The rename must come first to free the name for the new table, the copy
     * must follow the create, and the drop comes last. The copy leaves settingsCategory out, so
     * every migrated row gets the default app. If the old table held the same key twice, the
     * unique constraint replaces the earlier row with the later one.
     */
    public static final String[] MIGRATE_APP_SETTINGS_TABLE = {"ALTER TABLE appSettingsTable RENAME TO tmp_appSettingsTable;",
                                                    DatabaseContract.CREATE_APP_SETTINGS_TABLE,
                                                    "INSERT INTO appSettingsTable (" + ID_COLUMN + ", " + SETTINGS_KEY_COLUMN + ", " + SETTINGS_VALUE_COLUMN +")"
                                                            + " SELECT " + ID_COLUMN + ", " + SETTINGS_KEY_COLUMN + ", " + SETTINGS_VALUE_COLUMN + " FROM tmp_appSettingsTable;",
                                                    "DROP TABLE tmp_appSettingsTable;"};
    public static final String CREATE_CREDENTIAL_TABLE =
            "create table " + CREDENTIAL_TABLE
                    + "(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + SETTINGS_KEY_COLUMN + " TEXT NOT NULL  UNIQUE,"
                    + SETTINGS_VALUE_COLUMN + " TEXT NOT NULL );";
    /**
     * Every clipboard column is NOT NULL, so an insert missing the MIME type, data or package
     * fails.
     */
    public static final String CREATE_CLIPBOARD_TABLE =
            "create table " + CLIPBOARD_TABLE
                    + "(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CLIP_MIME_TYPE_COLUMN + " TEXT NOT NULL, "
                    + CLIP_DATA_COLUMN + " TEXT NOT NULL, "
                    + CLIP_PACKAGE_COLUMN + " TEXT NOT NULL );";
}
