/*
 * Implements SharedPreferences over one content provider table, chosen by the mode passed to the
 * constructor. Construction builds all table URIs, picks one, and starts a background load that
 * fills cache and releases loadLatch; every read first waits on that latch. Editors stage changes
 * in the PreferenceOverlay through applyEditorOperations. mergeEditorOperations later turns them
 * into a single applyBatch call, updates cache only if the batch succeeds, and then removes the
 * merged changes from the overlay. Listeners are notified on the main thread for each row the
 * batch changed. SDK idle or reset events empty every in-memory store.
 */
package com.lanrilor.sdk.context;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.lanrilor.sdk.context.state.ActionListener;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.storage.database.PerAppDataUsageTable;
import com.lanrilor.storage.database.PerAppDataUsageTempTable;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ReportAdapterUtil;

import app.queue.TaskQueueManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SharedPreferences backed by a content provider table chosen by mode. Reads go through an
 * in-memory cache filled once in the background; edits are staged in a PreferenceOverlay, then written
 * as one batch and folded into the cache only when the batch succeeds.
 */
class SecurePreferencesImpl implements SharedPreferences, ActionListener, SDKContext.State.StateListener
{
    /**
     * Queue name under which background loads are submitted; the static block assigns it a
     * priority of -1 on that queue.
     */
    public static final String B = "SecurePreferences";
    private static final String LOG_TAG = SecurePreferencesImpl.class.getSimpleName();

    static
    {
        TaskQueueManager.getInstance().setPriority(B, -1);
    }

    @Deprecated
    static final String SEPARATOR = ";/";
    protected String category = null;
    /**
     * Copy of the table rows keyed by setting key; guarded by lock and changed only by loading,
     * loadKey, a successful merge or clearAll.
     */
    final Map<String, String> cache = new LinkedHashMap<String, String>();
    /**
     * Editor changes not yet written to the table; reads consult it before cache.
     */
    private final PreferenceOverlay memoryStore = new PreferenceOverlay();
    /**
     * Filled by mergeEditorOperations and always emptied by commitPendingOperations, whether the
     * batch succeeds or fails.
     */
    private final LinkedList<PreferenceDBOperation> pendingOperations = new LinkedList<PreferenceDBOperation>();
    /**
     * Only the keys matter; values are stored as null, and listeners that are no longer referenced
     * elsewhere drop out of the map.
     */
    private final WeakHashMap<OnSharedPreferenceChangeListener, Object> listeners = new WeakHashMap<OnSharedPreferenceChangeListener, Object>();
    /**
     * Column order matters: loadRows and loadKey read the key at index 0 and the value at index 1.
     */
    String[] projection = new String[]{com.lanrilor.storage.DatabaseContract.SETTINGS_KEY_COLUMN, com.lanrilor.storage.DatabaseContract.SETTINGS_VALUE_COLUMN};
    protected ReadWriteLock lock;
    /**
     * Created only when a background load is submitted; while it is null, waitForLoad returns at
     * once.
     */
    private CountDownLatch loadLatch;
    private Handler mainHandler;

    private static final int MODE_SDK = 1;
    private static final int MODE_APP = 2;
    private static final int MODE_CREDENTIAL = 3;
    private static final int MODE_PER_APP = 4;
    private static final int MODE_PER_APP_TEMP = 5;
    public static final int MODE_CLEAR = 6;

    Context context;
    Uri contentUri;
    /**
     * Static provider authority, rewritten by every instance's init and passed to applyBatch as
     * the authority.
     */
    public static String A;
    private int mode;


    private Uri sdkSettingsUri = null;
    private Uri appSettingsUri = null;
    private Uri credentialUri = null;
    private Uri perAppDataUsageUri = null;
    private Uri perAppDataUsageTempUri = null;
    private Uri clearSettingsUri = null;


    /**
     * Sets no mode, URI or latch, so reads never wait and contentUri stays null.
     */
    @VisibleForTesting
    protected SecurePreferencesImpl()
    {
        lock = new ReentrantReadWriteLock();
        SDKContextHolder.getInstance().getStateManager().registerListener((SDKContext.State.StateListener) this);
        SDKContextHolder.getInstance().getStateManager().registerListener((ActionListener) this);
    }

    public SecurePreferencesImpl(int mode, Context context)
    {
        this(mode, context, new ReentrantReadWriteLock());
    }

    public SecurePreferencesImpl(final int mode, Context context, @Nullable String category)
    {
        // Assigned before init so that it is already set while init runs.
        this.category = category;
        init(context, mode, new ReentrantReadWriteLock());
    }

    public SecurePreferencesImpl(final int mode, final Context context, ReadWriteLock lock)
    {
        init(context, mode, lock);
    }

    /**
     * Created lazily under the instance lock so that concurrent notifications share one
     * main-thread handler.
     */
    private synchronized Handler getMainHandler()
    {
        if (mainHandler == null)
        {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    /**
     * Returns the overlay's value when the editor has touched the key, even if that value is null,
     * so a staged removal hides the cached row.
     */
    private String getValue(String key)
    {
        waitForLoad();
        lock.readLock().lock();

        try
        {
            if (memoryStore.isKeyOverridden(key))
            {
                return memoryStore.getValue(key);
            }
            else
            {
                return cache.get(key);
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }


    /**
     * Checks the results of the batch operations against the keys of the operations performed.
     * Listeners registered are notified of every key whose operation produced a result.
     *
     * @param results   array of results returned by applying the operations on the database.
     * @param operations  The keys of the operations performed on the database.
     * @param listeners Listeners that are to be notified in case of a data-set change in preferences.
     * @return true if there were results and the list of keys is not empty.
     */
    private boolean notifyChangedKeys(ContentProviderResult[] results, List<String> operations, List<OnSharedPreferenceChangeListener> listeners)
    {
        // results[i] pairs with operations.get(i) because commitPendingOperations adds keys and
        // operations in the same loop. For example, with two keys whose results carry a uri and a
        // count, both keys are posted to the listeners. The method returns false when the batch
        // produced no results.
        if (results.length > 0)
        {
            for (int i = 0, size = results.length; i < size; ++i)
            {
                ContentProviderResult result = results[i];
                String key = operations.get(i);
                // Results with neither a count nor a uri are skipped, so listeners hear only about
                // keys that the provider acted on.
                if (result.count != null || result.uri != null)//an insert returns a uri, an update or delete returns a count
                {
                    notifyListenersAsync(listeners, key);
                }
            }
            return !operations.isEmpty();
        }
        return false;
    }


    // Called by the constructors to initialize various parameters.
    private void init(Context context, final int mode, ReadWriteLock lock)
    {
        this.mode = mode;
        this.context = context;
        this.lock = lock;
        SDKContextHolder.getInstance().getStateManager().registerListener((SDKContext.State.StateListener) this);
        SDKContextHolder.getInstance().getStateManager().registerListener((ActionListener) this);
        // Authority built from the package name, for example "com.example.app" gives
        // "com.example.app.securepreferences"; each table URI appends a path to it.
        A = this.context.getPackageName() + ".securepreferences";
        this.sdkSettingsUri = Uri.parse("content://" + A).buildUpon().appendPath("sdkSettingsTable").build();
        this.appSettingsUri = Uri.parse("content://" + A).buildUpon().appendPath("appSettingsTable").build();
        this.credentialUri = Uri.parse("content://" + A).buildUpon().appendPath("credentialTable").build();
        this.perAppDataUsageUri = Uri.parse("content://" + A).buildUpon().appendPath("perAppDataUsageTable").build();
        this.clearSettingsUri = Uri.parse("content://" + A).buildUpon().appendPath("clearSharedPreference").build();
        // These static setters point the per-app usage tables at this instance's URIs, so the most
        // recently constructed instance decides them.
        PerAppDataUsageTable.setContentUri(perAppDataUsageUri);
        this.perAppDataUsageTempUri = Uri.parse("content://" + A).buildUpon().appendPath("perAppDataUsageTempTable").build();
        PerAppDataUsageTempTable.setContentUri(perAppDataUsageTempUri);
        // Must follow the URI setup above; an unknown mode throws UnsupportedOperationException
        // here, before any load starts.
        contentUri = resolveUri();
        loadIfEmpty();
    }

    private void loadAll()
    {
        lock.writeLock().lock();
        try
        {
            // Runs under the write lock so readers never see a partly filled cache.
            loadRows();
        }
        finally
        {
            lock.writeLock().unlock();
            // Counted down in finally, after the unlock, so waiting readers are released even when
            // loadRows throws.
            if (loadLatch != null)
            {
                loadLatch.countDown();
            }
        }
    }

    private void dispatchListeners(List listeners, String key)
    {
        for (Object listener : listeners)
        {
            // The list is a snapshot of the weak map's keys, so an entry can be null.
            if (listener != null)
            {
                ((OnSharedPreferenceChangeListener) listener).onSharedPreferenceChanged(this, key);
            }
        }
    }


    /**
     * Submits a runnable to load SecurePrefenrences if the Cache is empty
     * and not in clear mode.
     */
    private void loadIfEmpty()
    {
        int size = 0;
        lock.readLock().lock();
        try
        {
            size = cache.size();
        }
        finally
        {
            lock.readLock().unlock();
        }

        // load DB data for the first time.
        if (size == 0 && mode != MODE_CLEAR)
        {
            // The latch exists before the task is queued, so any read that starts after
            // construction waits for the load.
            loadLatch = new CountDownLatch(1);
            TaskQueueManager.getInstance().submitRunnable(B, new Runnable()
            {
                @Override
                public void run()
                {
                    loadAll();
                }
            });
        }
    }

    /**
     * Notifies the change in preferences to listeners.
     * The event dispatch for notification is offloaded to the main thread.
     *
     * @param listeners Listeners to dispatch events
     * @param changed changed key.
     */
    private void notifyListenersAsync(final List<OnSharedPreferenceChangeListener> listeners, final String changed)
    {
        // Each key is posted separately, and listeners run on the main looper no matter which
        // thread committed.
        getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                dispatchListeners(listeners, changed);
            }
        });
    }

    /**
     * Removes all pending database operations, clears the cache and empties the memory cache.
     * Should be performed on de-init of the SDK
     */
    private void clearAll()
    {
        // The latch and listeners are kept; only data and staged operations are dropped.
        lock.writeLock().lock();
        try
        {
            pendingOperations.clear();
            cache.clear();
            memoryStore.clearAll();
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Resolves the Content URI to be used for DB operations, based on the
     * type of SecurePreferences
     */
    private Uri resolveUri()
    {
        // Modes 1 to 6 map to the URIs built in init; any other value throws.
        Uri toReturn;
        switch (mode)
        {
            case MODE_SDK:
                toReturn = sdkSettingsUri;
                break;
            case MODE_APP:
                toReturn = appSettingsUri;
                break;
            case MODE_CREDENTIAL:
                toReturn = credentialUri;
                break;
            case MODE_PER_APP:
                toReturn = perAppDataUsageUri;
                break;
            case MODE_PER_APP_TEMP:
                toReturn = perAppDataUsageTempUri;
                break;
            case MODE_CLEAR:
                toReturn = clearSettingsUri;
                break;
            default:
                throw new UnsupportedOperationException("Invalid Mode");
        }
        return toReturn;
    }

    /**
     * Commits the pending operations as {@link ContentProviderOperation}s to the database and notifies the listeners registered.
     *
     * @return true if operations performed on DB are applied successfully and listeners have been notified
     */
    private boolean commitPendingOperations()
    {
        lock.writeLock().lock();
        try
        {
            final int listSize = pendingOperations.size();
            // This local list shadows the field; the loop reads the field through
            // this.pendingOperations.
            ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>(listSize);
            //Keys for computing string names in case of error.
            final ArrayList<String> operationsKeys = new ArrayList<String>(listSize);
            for (PreferenceDBOperation item : this.pendingOperations)
            {
                Builder builder;
                String key = item.key;
                // Keys are recorded in operation order so that notifyChangedKeys can match them
                // index by index to the batch results.
                operationsKeys.add(key);
                switch (item.operation)
                {
                    case PreferenceDBOperation.OPERATION_SET:
                        builder = newInsertOperation(key, item.value);
                        break;
                    case PreferenceDBOperation.OPERATION_DELETE:
                        builder = newDeleteOperation(key);
                        break;
                    default:
                        throw new IllegalArgumentException("no such operation");
                }
                pendingOperations.add(builder.build());
            }
            // All operations go in one applyBatch call, so a failure leaves cache untouched in
            // mergeEditorOperations.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(A, pendingOperations);
            // Listeners are copied under the write lock, so later registrations do not affect this
            // batch's notifications.
            return notifyChangedKeys(results, operationsKeys, new ArrayList<OnSharedPreferenceChangeListener>(listeners.keySet()));
        }
        catch (OperationApplicationException | RemoteException e)
        {
            LanriLorLog.error(LOG_TAG, "syncDB: commit failed, operations=" + pendingOperations, e);
        }
        finally
        {
            // Cleared on both paths, so a failed batch is not retried by a later merge.
            pendingOperations.clear();
            lock.writeLock().unlock();
        }
        return false;
    }

    void waitForLoad()
    {
        try
        {
            if (loadLatch != null)
            {
                // The wait is timed, and any wait of 2000 ms or more is reported as a loading
                // delay.
                long startTime = System.currentTimeMillis();
                loadLatch.await();
                long totalTimeTaken = System.currentTimeMillis() - startTime;
                if (totalTimeTaken >= 2000L)
                {
                    String errorMessage = "WaitForDataLoad takes longer than usual. Total time taken: " + totalTimeTaken + " ms";
                    ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.SQLCIPHER_LOADING_DELAY, errorMessage);
                }
            }
        }
        catch (InterruptedException e)
        {
            // On interrupt the method returns without the load finished, and the caller reads
            // whatever cache currently holds.
            LanriLorLog.error(LOG_TAG, "Waiting thread activated");
        }
    }

    /**
     * Only stages changes in the overlay; nothing reaches the table until mergeEditorOperations
     * runs.
     */
    void applyEditorOperations(Set<ContextToken> operations, boolean clear)
    {
        lock.writeLock().lock();
        try
        {
            memoryStore.applyChanges(operations, clear);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void onStateChanged(SDKContext.State newState)
    {
        // Moving to IDLE drops cached and staged data through clearAll.
        if (com.lanrilor.sdk.context.SDKContext.State.IDLE == newState)
        {
            clearAll();
        }
    }

    /**
     * Runs on a worker thread because it may block on the load latch and performs provider I/O.
     */
    @WorkerThread
    void mergePending()
    {
        // Writes everything currently staged in the overlay, including a pending clear, to the
        // table.
        mergeEditorOperations(memoryStore.toChanges(), memoryStore.isCleared());
    }


    public boolean contains(String key)
    {
        waitForLoad();
        lock.readLock().lock();
        try
        {
            // A key touched by the editor is answered from the overlay, so a staged removal
            // reports false even when cache still has it.
            if (memoryStore.isKeyOverridden(key))
            {
                return memoryStore.hasValue(key);
            }
            else
            {
                return cache.containsKey(key);
            }

        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    @NonNull
    protected Builder newDeleteOperation(String key)
    {
        // Deletes every row whose key column equals key, using a bound argument rather than string
        // concatenation.
        return ContentProviderOperation.newDelete(contentUri).withSelection(com.lanrilor.storage.DatabaseContract.SETTINGS_KEY_COLUMN + " =?", new String[]{key});
    }

    @NonNull
    protected Builder newInsertOperation(String key, String value)
    {
        // A set is written as an insert carrying both columns; the provider's insert handling
        // decides what happens when the key already exists.
        return ContentProviderOperation.newInsert(contentUri)
                .withValue(com.lanrilor.storage.DatabaseContract.SETTINGS_KEY_COLUMN, key)
                .withValue(com.lanrilor.storage.DatabaseContract.SETTINGS_VALUE_COLUMN, value);
    }

    /**
     * Creates a new {@link SecurePreferenceEditor} bound to this {@link SecurePreferencesImpl} object.
     */
    @Override
    public Editor edit()
    {
        SecurePreferenceEditor editorTemp = new SecurePreferenceEditor(this);
        return editorTemp;
    }

    @NonNull
    protected Builder newUpdateOperation(String key, String value)
    {
        return ContentProviderOperation.newUpdate(contentUri).withSelection(com.lanrilor.storage.DatabaseContract.SETTINGS_KEY_COLUMN + " =?", new String[]{key}).withValue(com.lanrilor.storage.DatabaseContract.SETTINGS_VALUE_COLUMN, value);
    }

    /**
     * Returns the row count the provider reports for deleting the whole table.
     */
    protected int deleteAllRows()
    {
        return context.getContentResolver().delete(contentUri, null, null);
    }

    /**
     * Returns a map containing all the keys and corresponding values
     * in the given {@link SecurePreferencesImpl} returns an empty set if it is empty.
     */
    public Map<String, String> getAll()
    {
        waitForLoad();
        lock.readLock().lock();
        try
        {
            // Returns cache with the overlay's staged changes applied on top.
            return memoryStore.applyOverrides(cache);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        String value = getValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            // Any text other than "true" in any letter case parses to false, so no
            // ClassCastException is possible here.
            return Boolean.parseBoolean(value);
        }
    }

    public float getFloat(String key, float defaultValue)
    {
        String value = getValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            try
            {
                return Float.parseFloat(value);
            }
            catch (NumberFormatException e)
            {
                // Unparsable text is reported as ClassCastException, the exception
                // SharedPreferences getters use for a value of the wrong type.
                throw new ClassCastException("can not cast to float");
            }
        }
    }

    public int getInt(String key, int defaultValue)
    {
        String value = getValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            try
            {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                throw new ClassCastException("can not cast to integer");
            }
        }
    }

    public long getLong(String key, long defaultValue)
    {
        String value = getValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            try
            {
                return Long.parseLong(value);
            }
            catch (NumberFormatException e)
            {
                throw new ClassCastException("can not cast to long");
            }
        }
    }

    public String getString(String key, String defaultValue)
    {
        String value = getValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            // Returns the stored text unchanged; CredentialPreferences decrypts on top of this.
            return value;
        }
    }

    @Override
    public
    @Nullable
    Set<String> getStringSet(String key, Set<String> defaultValues)
    {
        String value = getValue(key);
        // Sets are stored as JSON array text; for example ["a","b"] yields a set of a and b in
        // that order, while null or empty text returns defaultValues.
        if (!TextUtils.isEmpty(value))
        {
            // a parse failure part-way through returns the entries read so far
            Set<String> toReturn = defaultValues;
            try
            {
                JSONArray jsonSet = new JSONArray(value);
                int length = jsonSet.length();
                toReturn = new LinkedHashSet<String>(length);
                for (int i = 0; i < length; ++i)
                {
                    toReturn.add(jsonSet.getString(i));
                }
            }
            catch (JSONException e)
            {
                LanriLorLog.error(LOG_TAG, "could not parse string set into json array", e);
            }
            return toReturn;
        }
        return defaultValues;
    }

    /**
     * Callers must hold the write lock; when two rows share a key, the later row's value replaces
     * the earlier one in cache.
     */
    protected void loadRows()
    {
        Cursor cursor = null;
        try
        {
            cursor = queryAllRows();
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        String key = cursor.getString(0);
                        String value = cursor.getString(1);
                        cache.put(key, value);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Deprecated
    public String loadKey(String defaultKey)
    {
        // add logging for db not exist
        if (!context.getApplicationContext().getDatabasePath("awsdk.db").exists())
        {
            String logDatabaseNotExist = "SDK DB does not exist while query for " + defaultKey;
            ReportAdapterUtil.reportPreferenceError(context.getApplicationContext(), PreferenceErrorListener.PreferenceErrorCode.SECURE_PREF_DB_UNAVAILABLE, logDatabaseNotExist);
        }

        // Taken as the write lock because the fetched row is stored into cache.
        lock.writeLock().lock();
        String value = null;
        Cursor cursor = null;
        try
        {
            cursor = queryKeyRow(defaultKey);
            if (cursor != null && cursor.moveToFirst())
            {
                value = cursor.getString(1);
                // The fetched row is added to cache so later reads through getValue can see it.
                cache.put(cursor.getString(0), value);
            }
        }
        catch (Exception e)
        {
            LanriLorLog.error(LOG_TAG, "error while parsing the cursor in SecurePreferenceImpl", e);
        }
        finally
        {
            lock.writeLock().unlock();
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return value;
    }

    @Override
    public void onAction(
            @NonNull SDKAction action,
            @Nullable Map<String, Object> data)
    {
        switch (action)
        {
            // A reset drops cached and staged data in the same way as the IDLE state.
            case SDK_RESET:
                clearAll();
                break;

            default:
                break;
        }
    }

    public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener)
    {
        lock.writeLock().lock();
        try
        {
            listeners.put(listener, null);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }


    /**
     * Replays the editor operations in set iteration order. The last action on a key decides its
     * fate: set then delete leaves it only in deletes, delete then set only in updates, while
     * every step still becomes a database operation. Returns true when nothing was pending or the
     * batch succeeded.
     */
    boolean mergeEditorOperations(Set<ContextToken> operations, boolean clear)
    {
        waitForLoad();
        String settingsWriteLog = "mergeEditorOperations: operations=" + operations.size();
        lock.writeLock().lock();
        try
        {
            if (clear)
            {
                String clearContent = "mergeEditorOperations: clear requested; deleting everything in content " + contentUri;
                // A clear deletes all rows at once, outside the batch, so the rows and cache are
                // gone even if the batch below fails.
                deleteAllRows();
                pendingOperations.clear();
                cache.clear();
            }
            Map<String, String> updates = new LinkedHashMap<String, String>();
            List<String> deletes = new LinkedList<String>();

            Iterator<ContextToken> it = operations.iterator();
            while (it.hasNext())
            {
                ContextToken op = it.next();
                switch (op.type)
                {
                    // Type 1 means a set: op.value is the key and op.extra the new value.
                    case 1: // set
                        updates.put(op.value, op.extra);
                        deletes.remove(op.value);
                        pendingOperations.add(new PreferenceDBOperation(op.value, PreferenceDBOperation.OPERATION_SET, op.extra));
                        break;
                    case 2: // delete
                        pendingOperations.add(new PreferenceDBOperation(op.value, PreferenceDBOperation.OPERATION_DELETE, null));
                        updates.remove(op.value);
                        deletes.add(op.value);
                        break;
                }
            }
            boolean success = true;
            // With no operations the provider is not called and the merge counts as successful.
            if (pendingOperations.size() > 0)
            {
                success = commitPendingOperations();
                if (success)
                {
                    // Cache is changed only after the batch succeeded, so it never holds values
                    // the table rejected.
                    cache.putAll(updates);
                    for (String key : deletes)
                    {
                        cache.remove(key);
                    }
                }
            }
            // The merged operations leave the overlay whether or not the batch succeeded, so
            // values from a failed batch are no longer visible to reads.
            memoryStore.revertChanges(operations, clear);
            return success;
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }


    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener)
    {
        lock.writeLock().lock();
        try
        {
            listeners.remove(listener);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    protected Cursor queryAllRows()
    {
        // No selection is given, so every row of this mode's table is returned in the projection's
        // column order.
        return context.getContentResolver().query(contentUri, projection, null, null, null);
    }

    protected Cursor queryKeyRow(String key)
    {
        // Selects the single key through DatabaseContract.KEY_SELECTION, with the key as a bound
        // argument.
        return context.getContentResolver().query(contentUri, projection, com.lanrilor.storage.DatabaseContract.KEY_SELECTION, new String[]{key}, null);
    }
}
