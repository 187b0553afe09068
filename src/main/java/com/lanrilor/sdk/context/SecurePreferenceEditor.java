/*
 * Collects SharedPreferences edits as ContextToken changes and hands them to a
 * SecurePreferencesImpl store, with every value held as a string. The public methods are
 * synchronized on the editor, so pendingChanges and clearPending are only touched under its lock.
 * apply snapshots and resets the pending state, applies it to the store at once, then queues the
 * persistent merge on the "SecurePreferences" task queue. commit runs the merge on that queue,
 * waits for it, reports failures, and always resets the pending state.
 */
package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import app.queue.TaskQueueManager;

import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.storage.databases.PreferenceException;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ReportAdapterUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;

/**
 * @exclude
 */
class SecurePreferenceEditor implements SharedPreferences.Editor
{
    private static final String LOG_TAG = "SecurePreferenceEditor";

    private final SecurePreferencesImpl store;
    /**
     * Insertion-ordered, so the store receives changes in the order they were made; addChange
     * moves a repeated key to the end.
     */
    private final LinkedHashSet<ContextToken> pendingChanges = new LinkedHashSet<>();
    private boolean clearPending = false;

    public SecurePreferenceEditor(SecurePreferencesImpl store){
        this.store = store;
    }

    private static boolean isContextReady(){
        // commit only calls this after confirming that the data key exists, so a false result
        // there means the state is IDLE.
        return SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE && SDKContextHolder.getInstance().getCryptoProvider().hasDataKey();
    }

    private void mergeChanges(LinkedHashSet changes, boolean clear){
        if(!store.mergeEditorOperations(changes, clear))
            LanriLorLog.error(LOG_TAG, "apply: merge failed");
    }

    private Boolean mergePendingChanges() throws Exception{
        return store.mergeEditorOperations(pendingChanges, clearPending);
    }

    @Override
    public synchronized void apply()
    {
        //--- copy the original changes ---
        final LinkedHashSet<ContextToken> mergables = new LinkedHashSet<>(pendingChanges);
        // The snapshot is needed because the merge below runs later on another thread, after the
        // fields have been reset. Without it, the queued merge could see an empty or newer set.
        final boolean clear = clearPending;

        //--- clear pending now ---
        pendingChanges.clear();
        clearPending = false;

        // The store is called twice with the same snapshot: applyEditorOperations before apply
        // returns, and mergeEditorOperations later on the queue, where mergeChanges only logs a
        // false result.
        store.applyEditorOperations(mergables, clear);
        runInBackground(() -> mergeChanges(mergables, clear));
    }

    @Override
    public synchronized Editor clear(){
        clearPending = true;
        return this;
    }

    @Override
    public synchronized boolean commit(){
        try{
            Callable<Boolean> merge = () -> mergePendingChanges();

            Future<Boolean> result = TaskQueueManager.getInstance().submitCallable("SecurePreferences", merge);
            // Blocks the calling thread, still holding the editor lock, until the queued merge
            // finishes. The callable reads pendingChanges directly rather than a copy, which is
            // why the reset waits for the finally block.
            boolean success = result.get();
            if(!success){
                LanriLorLog.error(LOG_TAG, "commit: merge failed");

                if (SDKContextHolder.getInstance().getContext() != null)
                {
                    Context context = SDKContextHolder.getInstance().getContext().getApplicationContext();
                    PreferenceErrorListener.PreferenceErrorCode errorCode = PreferenceErrorListener.PreferenceErrorCode.COMMIT_FAIL;
                    ReportAdapterUtil.reportPreferenceError(context, errorCode, "Commit: Merge Failed");

                    if(SDKContextHolder.getInstance().getCryptoProvider() == null)
                    {
                        ReportAdapterUtil.reportPreferenceError(context, errorCode, "SDK Key manager is not initialized");
                    }
                    else
                    {
                        // The checks run in order, so only the first cause found is reported:
                        // first no crypto provider, then no data key. Reaching the last branch
                        // means the key exists, so isContextReady failed because the state is
                        // IDLE.
                        if(!SDKContextHolder.getInstance().getCryptoProvider().hasDataKey())
                        {
                            ReportAdapterUtil.reportPreferenceError(context, errorCode, "SDK DK missing");
                        }
                        else if(!isContextReady())
                        {
                            ReportAdapterUtil.reportPreferenceError(context, errorCode, "App is not ready for commit");
                        }
                    }
                }
            }
            return success;
        }catch (InterruptedException | ExecutionException e){
            // A PreferenceException cause is rethrown unwrapped to the caller instead of being
            // reported. Any other failure, including interruption, is logged, reported with its
            // stack trace and turned into false.
            if(e.getCause() instanceof PreferenceException){
                throw (PreferenceException) e.getCause();
            }
            LanriLorLog.error(LOG_TAG, "commit: merge failed with exception", e);

            if (SDKContextHolder.getInstance().getContext() != null)
            {
                ReportAdapterUtil.reportPreferenceError(
                        SDKContextHolder.getInstance().getContext().getApplicationContext(),
                        PreferenceErrorListener.PreferenceErrorCode.COMMIT_FAIL, "Commit Exception " + Log.getStackTraceString(e));
            }
            return false;
        }finally {
            // Runs on success, failure and exception alike, so a failed commit discards its
            // changes instead of keeping them for a retry.
            pendingChanges.clear();
            clearPending = false;
        }
    }

    /**
     * Offloads the operation to the secure preferences task queue
     * @param runnable operation to run
     * @see Runnable
     */
    @VisibleForTesting
    void runInBackground(@NonNull Runnable runnable)
    {
        TaskQueueManager.getInstance().submitRunnable("SecurePreferences", runnable);
    }

    /**
     * Adds a value change to the internal set
     * In case the key already exists, the change is replaced by overriding its value
     * @param key value key
     * @param value new value for the key
     * @return operation result of the change, exists -> replaced
     */
    boolean addChange(String key, String value){
        ContextToken change = ContextToken.createPair(key, value);

        //--- try to replace - add - in case the key already exists, replace value ---
        boolean added = pendingChanges.add(change);
        // LinkedHashSet.add never replaces an equal element. So when an equal token is already
        // present, it is removed and the new one is added, leaving the new value at the end of the
        // order.
        if(!added){
            pendingChanges.remove(change); //--- remove existent ---
            added =  pendingChanges.add(change); //--- re-add the same key with new value ---
        }
        return added;
    }

    @Override
    public synchronized Editor putBoolean(String key, boolean value){
        addChange(key, String.valueOf(value));
        return this;
    }


    @Override
    public synchronized Editor putFloat(String key, float value){
        addChange(key, String.valueOf(value));
        return this;
    }

    @Override
    public synchronized Editor putInt(String key, int value){
        addChange(key, String.valueOf(value));
        return this;

    }

    @Override
    public synchronized Editor putLong (String key, long value){
        addChange(key, String.valueOf(value));
        return this;
    }

    @Override
    public synchronized Editor putString(String key, String value){
        addChange(key, value);
        return this;
    }

    @Override
    public synchronized Editor putStringSet(String key, Set<String> values){
        //--- serialize ---
        final JSONArray serialized = new JSONArray(values);
        // A set such as {"a", "b"} is stored as the JSON array text ["a","b"], with element order
        // following the set's iteration order.
        final String serializedData = serialized.toString();
        addChange(key, serializedData);
        return this;
    }

    @Override
    public synchronized Editor remove(String key){
        pendingChanges.add(ContextToken.createSingle(key));
        return this;
    }
}
