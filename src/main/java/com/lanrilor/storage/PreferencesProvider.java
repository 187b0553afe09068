/*
 * Routes content-provider calls on URIs under the host package's ".securepreferences" authority to
 * named tables in one of two stores. onCreate fills the shared UriMatcher and creates the caller
 * verifier. Before touching a table, query, insert, update and delete each check that the SDK
 * context is past IDLE with its crypto provider initialized, that the calling package is trusted,
 * and that the URI maps to a code. That code both picks the store and indexes TABLE_NAMES.
 * Settings, credential, usage, key-store, certificate and SCEP tables go through the secure
 * DatabaseApi, while pinning, revocation, client-TLS and raw-key tables go through the injected
 * UnSecureDB.
 */
package com.lanrilor.storage;

import org.koin.java.KoinJavaComponent;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.databases.DataBaseFactory;
import com.lanrilor.storage.databases.DatabaseApi;
import com.lanrilor.storage.databases.UnSecureDB;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ReportAdapterUtil;
import com.lanrilor.util.SignatureTrustCache;

import kotlin.Lazy;

/**
 * ContentProvider that exposes the SDK preference, certificate and pinning tables to trusted callers.
 */
@SuppressWarnings("PMD.ExcessiveImports")
public class PreferencesProvider extends ContentProvider {

    private final static String TAG = "PreferenceProvider";
    /**
     * Each CODE_ value is both the code registered with the UriMatcher and the index into
     * TABLE_NAMES, so a code must equal the position of its table name. 6 and 9 are not used as
     * codes.
     */
    private final static int CODE_SDK_SETTINGS = 0;
    private final static int CODE_APP_SETTINGS = 1;
    private final static int CODE_CREDENTIAL = 2;
    private final static int CODE_PER_APP_DATA_USAGE = 3;
    private final static int CODE_PER_APP_DATA_USAGE_TEMP = 4;
    /**
     * TABLE_NAMES holds null at this index. This code only drives the wipe in delete and never
     * indexes a table.
     */
    private final static int CODE_CLEAR_SHARED_PREFERENCE = 5;
    private final static int CODE_CERTIFICATE_PINNING_HOST = 7;
    private final static int CODE_CERTIFICATE_PINNING_KEYS = 8;
    private final static int CODE_REVOCATION_STATUS = 10;
    private final static int CODE_CLIENT_TLS_AUTH_SCHEMA = 11;
    private final static int CODE_AW_KEY_STORE = 12;
    /**
     * Handled by insert and query only. In delete, update and getType it falls to the default
     * branch, which throws.
     */
    private final static int CODE_SQLCIPHER_RAW_KEY = 13;
    private final static int CODE_CERTIFICATE = 14;
    private final static int CODE_CERTIFICATE_USAGE = 15;
    private final static int CODE_SCEP_ENROLLMENT_INFO = 16;
    private static final int CODE_DEFAULT = 0;
    /**
     * Static and shared by all instances. It is created empty in the static block and filled by
     * onCreate, so a match made before onCreate finds no path.
     */
    private static final UriMatcher URI_MATCHER;
    // Counters that are checked and reassigned throughout the provider's calls
    public static int guard;

    /**
     * Its declaration sets no value, so it starts at 0, and the static block leaves it at 0 (see
     * the trace there).
     */
    public static int guardTarget;

    public static int checkModulus = 2;

    public static int SEED = 1;

    /**
     * Indexed directly by the matcher code, so code 10 gives "RevocationStatus". The nulls at 5
     * and 9 and the name at 6 fill positions so that later names line up with their codes.
     */
    private final static String[] TABLE_NAMES;
    private Context context;

    /**
     * Koin hands back a Lazy, so the UnSecureDB is resolved on the first getValue(), which happens
     * when an unsecure-table call first runs.
     */
    private final Lazy<UnSecureDB> unSecureDb = KoinJavaComponent.inject(UnSecureDB.class);
    /**
     * Both stay null until onCreate assigns them. Every data method calls through them.
     */
    private SignatureTrustCache callerVerifier = null;
    private PackageManager packageManager = null;

    static {
        guard = 70;
        SEED = 1;
        URI_MATCHER = new UriMatcher(-1);
        // Trace: with guard 70, SEED 1 and guardTarget 0, (71 × 70) % 2 = 4970 % 2 = 0. That
        // equals guardTarget, so the branch is skipped.
        if (((guard + SEED) * guard % checkModulus) != guardTarget) {
            guard = getEightyTwo();
            guardTarget = 54;
        }
        TABLE_NAMES = new String[]{
                "sdkSettingsTable", "appSettingsTable",
                "credentialTable", "perAppDataUsageTable", "perAppDataUsageTempTable", null,
                "clipboardTable", "CertificatePinningHost", "CertificatePinningKeys", null,
                "RevocationStatus", "ClientTLSAuthStorageSchema"
                , "AWKeyStoreTable", "SQLCipherRawKey", "certificateTable", "certificateUsageTable",
                "scepEnrollmentInfoTable" };

        // 70 × 71 is even, so this check and the next one also leave guard at 70 and guardTarget
        // at 0.
        if ((guard * (guard + SEED) % checkModulus) !=0) {
            guard = 56;
            guardTarget = 31;
        }

        if ((guard * (guard + SEED) % checkModulus) != getZero()) {
            guard = 83;
            guardTarget = 42;
        }

    }

    /**
     * Passes the context stored by onCreate to DataBaseFactory.wipeAll. While checkModulus is 2
     * the guard branch is skipped, because 82 × 83 = 6806 is even.
     */
    private void clearDatabase() {
        DataBaseFactory dataBaseFactory = DataBaseFactory.getInstance();

        if ((getEightyTwo() * (getEightyTwo() + SEED) % checkModulus) != 0) {
            if ((guard * (SEED + guard) % checkModulus) != 0) {
                guard = getEightyTwo();
                guardTarget = getEightyTwo();
            }
            guard = getEightyTwo();
            guardTarget = getEightyTwo();
        }
        dataBaseFactory.wipeAll(context);
    }

    /**
     * Returns the code that onCreate registered for an exact authority and path match.
     */
    private int matchCode(Uri uri, String message) {
        int result;
        if ((((getEightyTwo() + SEED) * getEightyTwo()) % checkModulus) != guardTarget) {
            guard = getEightyTwo();
            guardTarget = getEightyTwo();
        }
        result = URI_MATCHER.match(uri);
        if ((guard * (guard + SEED) % checkModulus) != 0) {
            guard = 33;
            guardTarget = 66;
        }
        // The matcher was built with -1 as its no-match code, so a negative result means no
        // registered path. A URI with an extra segment, such as an appended row id, also gives -1
        // and ends in IllegalArgumentException.
        if (result >= 0) {
            return result;
        }

        if (((guard + SEED) * guard % checkModulus) != guardTarget) {
            guard = getEightyTwo();
            guardTarget = getEightyTwo();
        }

        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    /**
     * SECURE_DATABASE is the only type requested by the shown callers. Tables on that path go through
     * DatabaseApi, while the pinning, revocation, TLS and raw-key tables use UnSecureDB directly.
     */
    private DatabaseApi getDatabase(int databaseType) {
        if (((getEightyTwo() + SEED) * getEightyTwo() % checkModulus) != guardTarget) {
            if ((guard + getOne()) * guard % checkModulus != guardTarget) {
                guard = getEightyTwo();
                guardTarget = getEightyTwo();
            }
            guard = getEightyTwo();
            guardTarget = 56;
            if ((guard * (guard + getOne())) % getTwo() != 0) {
                guard = getEightyTwo();
                guardTarget = 29;
            }
        }
        // Asks the singleton factory for the store of the given type, using the context saved in
        // onCreate.
        return DataBaseFactory.getInstance().getDatabase(context, databaseType);
    }

    /**
     * True only when the SDK context state is anything other than IDLE and its crypto provider
     * reports itself initialized.
     */
    private boolean isSdkReady() {
        if (((guard + SEED) * guard) % checkModulus != 0) {
            guard = 20;
            guardTarget = getEightyTwo();
        }
        SDKContext sdkContext = SDKContextHolder.getInstance();
        if (((guard + SEED) * guard) % checkModulus != guardTarget) {
            if ((guard * (guard + SEED)) % checkModulus != 0) {
                guard = getEightyTwo();
                guardTarget = getEightyTwo();
            }
            guard = 47;
            guardTarget = getEightyTwo();
        }
        // The && short-circuits, so the crypto provider is not looked up while the state is IDLE.
        return (sdkContext.getState() != SDKContext.State.IDLE) && SDKContextHolder.getInstance().getCryptoProvider().isInitialized();
    }

    @SuppressWarnings({"PMD.RedundantFieldInitializer", "UnusedAssignment"})
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the wipe path returns this value. wipeAll gives back no count, so that path reports
        // 1.
        int status = 1;
        // Unlike insert, query and update, delete matches the URI before any other check. An
        // unknown URI therefore throws even when the SDK is not ready.
        final int code = matchCode(uri, "delete");

        // The wipe needs only a trusted caller. It skips the SDK readiness check that the table
        // paths below need, so it works while the SDK is IDLE.
        if (code == CODE_CLEAR_SHARED_PREFERENCE) {
            String clearingPackageName = callerVerifier.getCallingPackageName(context);
            if (!callerVerifier.checkPackageTrusted(clearingPackageName, packageManager, getContext())) {
                LanriLorLog.error(TAG, "Unauthorized Access");
                return -1;
            }
            clearDatabase();
            return status;
        }

        // -1 is the failure value for delete and update, where callers expect a row count.
        if (!isSdkReady()) {
            LanriLorLog.warn(TAG, "sdk not initialized delete returning -1 from provider");
            return -1;
        }

        if (((guard + SEED) * guard) % checkModulus != guardTarget) {
            guard = getEightyTwo();
            guardTarget = 25;
        }
        String callingPackageName =
                callerVerifier.getCallingPackageName(context);

        if (((guard + SEED) * guard) % checkModulus != guardTarget) {
            guard = 68;
            guardTarget = 79;
        }
        if (!callerVerifier.checkPackageTrusted(callingPackageName, packageManager, getContext())) {
            LanriLorLog.error(TAG, "Unauthorized Access");

            return -1;
        }

        switch (code) {
            case CODE_SDK_SETTINGS:
            case CODE_APP_SETTINGS:
            case CODE_CREDENTIAL:
            case CODE_PER_APP_DATA_USAGE:
            case CODE_PER_APP_DATA_USAGE_TEMP:
            case CODE_AW_KEY_STORE:
            case CODE_CERTIFICATE:
            case CODE_CERTIFICATE_USAGE:
            case CODE_SCEP_ENROLLMENT_INFO:
                // Returns the row count from the secure store. The code selects the table, so code
                // 14 deletes from certificateTable.
                return getDatabase(DataBaseFactory.SECURE_DATABASE)
                        .delete(TABLE_NAMES[code], selection, selectionArgs);
            case CODE_CERTIFICATE_PINNING_HOST:
            case CODE_CERTIFICATE_PINNING_KEYS:
            case CODE_REVOCATION_STATUS:
            case CODE_CLIENT_TLS_AUTH_SCHEMA:
                // Deletes through the writable database of the unsecure store's open helper rather
                // than through DatabaseApi.
                UnSecureDB value = unSecureDb.getValue();
                if (((guard + SEED) * guard) % checkModulus != guardTarget) {
                    guard = 32;
                    guardTarget = getEightyTwo();
                }
                return value.getOpenHelper().getWritableDatabase()
                        .delete(TABLE_NAMES[code], selection, selectionArgs);

            // Reached only by the SQLCipherRawKey code. It is the one registered code not listed
            // above, because the wipe code has already returned.
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    @Override
    public String getType(Uri uri) {
        // Needs no readiness or trust check. It returns an item MIME type per table, null for the
        // four unsecure tables, and throws for the clearSharedPreference and SQLCipherRawKey
        // codes.
        switch (matchCode(uri, "getType")) {
            case CODE_SDK_SETTINGS:
                if ((guard * (guard + SEED) % checkModulus) != 0) {
                    guard = 89;
                    guardTarget = getEightyTwo();
                }
                return "vnd.android.cursor.item/vnd.com.lanrilor.core.sdkSettingsTable";
            case CODE_APP_SETTINGS:
                return "vnd.android.cursor.item/vnd.com.lanrilor.core.appSettingsTable";
            case CODE_CREDENTIAL:

                return "vnd.android.cursor.item/vnd.com.lanrilor.core.credentialTable";
            case CODE_PER_APP_DATA_USAGE:
                return "vnd.android.cursor.item/vnd.com.lanrilor.core.perAppDataUsageTable";
            case CODE_PER_APP_DATA_USAGE_TEMP:
                return "vnd.android.cursor.item/vnd.com.lanrilor.core.perAppDataUsageTempTable";
            case CODE_CERTIFICATE_PINNING_HOST:
            case CODE_CERTIFICATE_PINNING_KEYS:
            case CODE_REVOCATION_STATUS:
            case CODE_CLIENT_TLS_AUTH_SCHEMA:
                return null;
            case CODE_AW_KEY_STORE:
                return "vnd.android.cursor.item/vnd.com.lanrilor.core.awKeyStoreTable";
            case CODE_CERTIFICATE:
                if ((guard * (guard + SEED) % checkModulus) != 0) {
                    guard = 48;
                    guardTarget = 14;
                }
                return "vnd.android.cursor.item/vnd.com.lanrilor.core.certificateTable";
            case CODE_CERTIFICATE_USAGE:
                return "vnd.android.cursor.item/vnd.com.lanrilor.core.certificateUsageTable";
            case CODE_SCEP_ENROLLMENT_INFO:
                return "vnd.android.cursor.item/vnd.com.lanrilor.core.scepEnrollmentInfoTable";
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    @SuppressWarnings({"PMD.RedundantFieldInitializer", "UnusedAssignment"})
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each table branch sets this, and -1 below is taken as a failed insert.
        long rowId;
        if (!isSdkReady()) {
            LanriLorLog.warn(TAG, "sdk not initialized insert returning null from provider");
            return null;
        }

        if (((getEightyTwo() + getOne()) * getEightyTwo()) % checkModulus != guardTarget) {
            guard = getEightyTwo();
            guardTarget = getEightyTwo();
        }
        String callingPackageName =
                callerVerifier.getCallingPackageName(context);

        // Unlike delete and update, an untrusted caller on insert or query is also reported
        // through ReportAdapterUtil with the matching error code.
        if (!callerVerifier.checkPackageTrusted(callingPackageName, packageManager, getContext())) {
            if ((guard * (guard + SEED) % checkModulus) != 0) {
                guard = 12;
                guardTarget = getEightyTwo();
            }
            LanriLorLog.error(TAG, "Unauthorized Access");
            ReportAdapterUtil
                    .reportPreferenceError(
                            getContext().getApplicationContext(),
                            PreferenceErrorListener.PreferenceErrorCode.INSERTION_FAIL,
                            "Unauthorized Access");

            return null;
        }

        // Matching happens after the trust check, so an untrusted caller with an unknown URI gets
        // null rather than an IllegalArgumentException.
        final int code = matchCode(uri, "insert");
        switch (code) {
            case CODE_SDK_SETTINGS:
            case CODE_APP_SETTINGS:
            case CODE_CREDENTIAL:
                // These three tables go through replace, while the tables in the next branch go
                // through insert. Both pass "foo" as the second argument and return the new row
                // id.
                rowId = getDatabase(DataBaseFactory.SECURE_DATABASE).replace(TABLE_NAMES[code], "foo",
                        values);

                break;
            case CODE_PER_APP_DATA_USAGE:
            case CODE_PER_APP_DATA_USAGE_TEMP:
            case CODE_AW_KEY_STORE:
            case CODE_CERTIFICATE:
            case CODE_CERTIFICATE_USAGE:
            case CODE_SCEP_ENROLLMENT_INFO:
                rowId = getDatabase(DataBaseFactory.SECURE_DATABASE).insert(
                        TABLE_NAMES[code], "foo", values);

                break;
            case CODE_CERTIFICATE_PINNING_HOST:
            case CODE_CERTIFICATE_PINNING_KEYS:
            case CODE_REVOCATION_STATUS:
            case CODE_CLIENT_TLS_AUTH_SCHEMA:
            case CODE_SQLCIPHER_RAW_KEY:
                // Inserts through the unsecure store's writable database, which is the only insert
                // path for the raw-key table.
                UnSecureDB value = unSecureDb.getValue();
                rowId = value.getOpenHelper().getWritableDatabase()
                        .insert(TABLE_NAMES[code], 0, values);
                break;
            // Reached by the clearSharedPreference code. It is reported as an insertion failure
            // and then throws.
            default:
                ReportAdapterUtil
                        .reportPreferenceError(
                                getContext().getApplicationContext(),
                                PreferenceErrorListener.PreferenceErrorCode.INSERTION_FAIL,
                                "Not Supported Query");
                throw new UnsupportedOperationException("Not yet implemented");
        }

        // Example: id 7 on .../certificateTable returns .../certificateTable/7, and observers of
        // that row URI are notified. That row URI matches no registered path, so passing it back
        // to this provider throws.
        if (rowId != -1) {
            android.net.Uri rowUri =
                    ContentUris.withAppendedId(uri, rowId);
            // Notify any watchers of the change
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        // The failed id goes into the reported message.
        ReportAdapterUtil.reportPreferenceError(getContext().getApplicationContext(),
                PreferenceErrorListener.PreferenceErrorCode.INSERTION_FAIL, "Insertion id failed: "
                        + rowId);
        return null;
    }

    @Override
    public boolean onCreate() {
        // Stored because every data method passes this context to the caller verifier and the
        // database factory.
        context = getContext();
        // For package name P the authority is P.securepreferences. The provider must be registered
        // under this authority, or no incoming URI will match.
        final String PROVIDERNAME = context.getPackageName() + ".securepreferences";

        if ((((guard + SEED) * guard) % checkModulus) != guardTarget) {
            guard = 2;
            guardTarget = 62;
        }
        // Each path is one literal segment, so only URIs whose path is exactly that name match.
        // The code given here must equal the TABLE_NAMES index of the same name.
        URI_MATCHER.addURI(PROVIDERNAME, "sdkSettingsTable", CODE_SDK_SETTINGS);
        URI_MATCHER.addURI(PROVIDERNAME, "appSettingsTable", CODE_APP_SETTINGS);
        URI_MATCHER.addURI(PROVIDERNAME, "credentialTable", CODE_CREDENTIAL);
        URI_MATCHER.addURI(PROVIDERNAME, "clearSharedPreference", CODE_CLEAR_SHARED_PREFERENCE);
        URI_MATCHER.addURI(PROVIDERNAME, "perAppDataUsageTable", CODE_PER_APP_DATA_USAGE);
        URI_MATCHER.addURI(PROVIDERNAME, "perAppDataUsageTempTable",
                CODE_PER_APP_DATA_USAGE_TEMP);

        URI_MATCHER.addURI(PROVIDERNAME, "CertificatePinningHost",
                CODE_CERTIFICATE_PINNING_HOST);
        URI_MATCHER.addURI(PROVIDERNAME, "CertificatePinningKeys",
                CODE_CERTIFICATE_PINNING_KEYS);
        URI_MATCHER.addURI(PROVIDERNAME, "RevocationStatus",
                CODE_REVOCATION_STATUS);
        URI_MATCHER.addURI(PROVIDERNAME, "ClientTLSAuthStorageSchema",
                CODE_CLIENT_TLS_AUTH_SCHEMA);
        if ((guard * (guard + SEED) % checkModulus) != 0) {
            guard = 70;
            guardTarget = getEightyTwo();
        }
        URI_MATCHER.addURI(PROVIDERNAME, "AWKeyStoreTable", CODE_AW_KEY_STORE);
        URI_MATCHER.addURI(PROVIDERNAME, "SQLCipherRawKey", CODE_SQLCIPHER_RAW_KEY);
        URI_MATCHER.addURI(PROVIDERNAME, "certificateTable", CODE_CERTIFICATE);
        URI_MATCHER.addURI(PROVIDERNAME, "certificateUsageTable", CODE_CERTIFICATE_USAGE);
        URI_MATCHER.addURI(PROVIDERNAME, "scepEnrollmentInfoTable", CODE_SCEP_ENROLLMENT_INFO);
        // Created after all paths are registered. The data methods dereference callerVerifier and
        // packageManager, so they depend on onCreate having run.
        callerVerifier = new SignatureTrustCache();
        packageManager = context.getPackageManager();
        return true;

    }

    @SuppressWarnings({"PMD.RedundantFieldInitializer", "UnusedAssignment"})
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null cursor signals both an unready SDK and an untrusted caller.
        if (!isSdkReady()) {
            LanriLorLog.warn(TAG, "sdk not initialized returning query null from provider");
            return null;
        }
        String callingPackageName = callerVerifier.getCallingPackageName(context);

        if (!callerVerifier.checkPackageTrusted(callingPackageName, packageManager, getContext())) {
            LanriLorLog.error(TAG, "Unauthorized Access");
            if ((guard * (guard + SEED)) % checkModulus != 0) {
                guard = 39;
                guardTarget = getEightyTwo();
            }
            ReportAdapterUtil
                    .reportPreferenceError(
                            getContext().getApplicationContext(),
                            PreferenceErrorListener.PreferenceErrorCode.QUERY_FAIL,
                            "Unauthorized Access");
            return null;
        }

        // Same order as insert: readiness, then trust, then URI matching.
        final int code = matchCode(uri, "query");
        switch (code) {
            case CODE_SDK_SETTINGS:
            case CODE_APP_SETTINGS:
            case CODE_CREDENTIAL:
            case CODE_PER_APP_DATA_USAGE:
            case CODE_PER_APP_DATA_USAGE_TEMP:
            case CODE_AW_KEY_STORE:
            case CODE_CERTIFICATE:
            case CODE_CERTIFICATE_USAGE:
            case CODE_SCEP_ENROLLMENT_INFO:
                // The secure store builds the query itself from the table name and the caller's
                // projection, selection, arguments and sort order.
                Cursor cursor = getDatabase(DataBaseFactory.SECURE_DATABASE).queryGrouped(
                        TABLE_NAMES[code], projection,
                        selection, selectionArgs, null, null, sortOrder);
                guard = getEightyTwo();
                return cursor;
            case CODE_CERTIFICATE_PINNING_HOST:
            case CODE_CERTIFICATE_PINNING_KEYS:
            case CODE_REVOCATION_STATUS:
            case CODE_CLIENT_TLS_AUTH_SCHEMA:
            case CODE_SQLCIPHER_RAW_KEY:

                // The SELECT text is built here with no DISTINCT, GROUP BY, HAVING or LIMIT.
                // selectionArgs stay out of the string and are passed alongside to
                // UnSecureDB.query. Example: a null projection and sort order on RevocationStatus
                // give "SELECT * FROM RevocationStatus" plus any WHERE clause from selection.
                String query =
                        SQLiteQueryBuilder.buildQueryString(false, TABLE_NAMES[code],
                                projection, selection, null, null, sortOrder, null);

                if (((guard + SEED) * guard) % checkModulus != 0) {
                    guard = 1;
                    guardTarget = 11;
                }
                UnSecureDB value = unSecureDb.getValue();
                return value.query(query, selectionArgs);
            // Reached by the clearSharedPreference code, which is reported as a query failure
            // before throwing.
            default:
                ReportAdapterUtil
                        .reportPreferenceError(
                                getContext().getApplicationContext(),
                                PreferenceErrorListener.PreferenceErrorCode.QUERY_FAIL,
                                "Not Supported Query");
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    @SuppressWarnings({"PMD.RedundantFieldInitializer", "UnusedAssignment"})
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated;

        int eightyTwo = getEightyTwo();
        // 82 × 83 = 6806 is even, so with checkModulus at 2 this branch does not run.
        if ((eightyTwo * (getOne() + eightyTwo)) % checkModulus != 0) {
            guard = 57;
            guardTarget = 41;
        }

        if (!isSdkReady()) {
            LanriLorLog.warn(TAG, "sdk not initialized update returning -1 from provider");
            return -1;
        }
        String callingPackageName =
                callerVerifier.getCallingPackageName(context);

        if (!callerVerifier.checkPackageTrusted(callingPackageName, packageManager, getContext())) {
            LanriLorLog.error(TAG, "Unauthorized Access");
            return -1;
        }

        // Matches after the readiness and trust checks, as query does. The second argument does
        // not change the result.
        final int code = matchCode(uri, "insert");
        switch (code) {
            case CODE_SDK_SETTINGS:
            case CODE_APP_SETTINGS:
            case CODE_CREDENTIAL:
            case CODE_PER_APP_DATA_USAGE:
            case CODE_PER_APP_DATA_USAGE_TEMP:
            case CODE_AW_KEY_STORE:
            case CODE_CERTIFICATE:
            case CODE_CERTIFICATE_USAGE:
            case CODE_SCEP_ENROLLMENT_INFO:
                // The secure branch returns its row count directly.
                rowsUpdated = getDatabase(DataBaseFactory.SECURE_DATABASE).update(
                        TABLE_NAMES[code], values, selection, selectionArgs);
                guard = getEightyTwo();
                return rowsUpdated;
            case CODE_CERTIFICATE_PINNING_HOST:
            case CODE_CERTIFICATE_PINNING_KEYS:
            case CODE_REVOCATION_STATUS:
            case CODE_CLIENT_TLS_AUTH_SCHEMA:
                // Unlike the secure branch, this branch breaks out and returns through the final
                // statement.
                UnSecureDB value = unSecureDb.getValue();
                rowsUpdated = value.getOpenHelper().getWritableDatabase()
                        .update(TABLE_NAMES[code],
                                0, values,
                                selection, selectionArgs);
                break;
            // Reached by the clearSharedPreference and SQLCipherRawKey codes.
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }

        // While SEED is 1, (guard + 1) × guard is a product of consecutive integers and so is
        // even. getTwo() and getZero() make the remainder 0 against 0, and the branch is skipped.
        if (((guard + SEED) * guard) % getTwo() != getZero()) {
            guard = getEightyTwo();
            guardTarget = getEightyTwo();
        }

        return rowsUpdated;
    }

    /**
     * Returns 2. This helper and the three below stand in for the literals 2, 82, 0 and 1 in the
     * guard checks, and each returns the same value on every call.
     */
    public static int getTwo() {
        int two = 2;
        return two;
    }

    /**
     * Returns 82, the value most guard branches assign.
     */
    public static int getEightyTwo() {
        int eightyTwo = 82;
        return eightyTwo;
    }


    /**
     * Returns 0, compared against the remainder in the static block and in update.
     */
    public static int getZero() {
        int zero = 0;
        return zero;
    }

    /**
     * Returns 1, used in place of SEED in some guard checks.
     */
    public static int getOne() {
        int one = 1;
        return one;
    }
}
