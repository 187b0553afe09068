/*
 * Runs the session store's work queue. SET intents write one named bundle into a static
 * SessionDataHolder and re-arm the alarm that carries the whole bundle. GET intents read one entry
 * and send it back through the caller's Messenger. When a read finds the holder empty, it fires
 * the existing alarm early so SessionDataStorageWorkerReceiver can put the carried data back, and
 * then waits up to 30 seconds for it. Work is queued through
 * LanriLorSDKBaseIntentService.enqueueServiceWork, and onHandleWork routes each intent by its
 * action.
 */
package com.lanrilor.storage;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.RestrictTo;
import androidx.annotation.NonNull;

import com.lanrilor.sdk.AWJobIntentService;
import com.lanrilor.sdk.LanriLorSDKBaseIntentService;
import com.lanrilor.util.LanriLorLog;

import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SessionDataStorageService extends AWJobIntentService
{
    private static final String TAG = "SessionDataStorageService";
    static final String GET_ACTION = "com.lanrilor.storage.intent.action.GET_SESSION_DATA";
    static final String SET_ACTION = "com.lanrilor.storage.intent.action.SET_SESSION_DATA";
    static final String DATA_KEY = "data";
    static final String NAME_KEY = "name";
    private static final String MESSENGER_KEY = "messenger";
    private static final int MSG_GET_DATA = 1;
    /**
     * Static, so it keeps data across work items for the life of the process and starts empty in a
     * new process.
     */
    private static final SessionDataHolder sessionData = new SessionDataHolder();

    static void markPending()
    {
        sessionData.markRetrievalPending();
    }

    static Bundle getSessionData()
    {
        return sessionData.getData();
    }

    static void setSessionData(Bundle data)
    {
        sessionData.setData(data);
    }

    public static ComponentName getServiceComponent(@NonNull Context context)
    {
        return new ComponentName(context.getApplicationContext(), SessionDataStorageService.class);
    }

    /**
     * Turns MSG_GET_DATA messages into onDataReceived calls; other message codes are dropped.
     */
    public static class SessionDataHandler extends Handler
    {
        public SessionDataHandler()
        {
            super();
        }

        public SessionDataHandler(final Looper looper)
        {
            super(looper);
        }

        protected void onDataReceived(String name, Bundle data)
        {
        }

        @Override
        public void handleMessage(final Message msg)
        {
            // On a reply for a missing entry the data bundle is empty, so name and data both
            // arrive as null.
            if (msg.what == MSG_GET_DATA)
            {
                final Bundle bundle = msg.getData();
                onDataReceived(bundle.getString(NAME_KEY),
                               (Bundle) bundle.getParcelable(SessionDataStorageService.DATA_KEY));
            }
        }
    }

    /**
     * The Messenger wraps the handler, so the reply runs on that handler's Looper, not on the
     * worker thread.
     */
    public static void requestSessionData(@NonNull Context context, @NonNull String name, @NonNull SessionDataHandler handler)
    {
        final Intent intent = new Intent(GET_ACTION)
            .setComponent(getServiceComponent(context));
        intent.putExtra(MESSENGER_KEY, new Messenger(handler));
        intent.putExtra(NAME_KEY, name);

        LanriLorSDKBaseIntentService.enqueueServiceWork(context, intent, SessionDataStorageService.class);
    }

    private void handleGetRequest(final Intent intent)
    {
        final Messenger messenger = intent.getParcelableExtra(MESSENGER_KEY);

        if (messenger != null)
        {
            Bundle value = null;
            // An empty holder with an alarm still pending means the data lives only in the alarm's
            // intent. scheduleRetry marks a restore as pending and fires that alarm almost at
            // once.
            if (!sessionData.hasData())
            {
                final PendingIntent PI = SessionDataStorageWorkerReceiver.getExistingPendingIntent(this);

                if (PI != null)
                {
                    SessionDataStorageWorkerReceiver.scheduleRetry(this, PI);
                }
            }

            final String name = intent.getStringExtra(NAME_KEY);

            final Message message = new Message();
            message.what = SessionDataStorageService.MSG_GET_DATA;
            final Bundle data = new Bundle(1);

            try
            {
                // Waits up to 30 seconds for a pending restore. On timeout it reads whatever the
                // holder has, and on interrupt value stays null.
                value = sessionData.awaitValue(name, 30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                LanriLorLog.error(TAG, "could not send data back to messenger", e);
            }

            if (value != null)
            {
                data.putString(NAME_KEY, name);
                data.putParcelable(DATA_KEY, value);
            }

            // A reply is sent even when no value was found, so the client's waiters are released.
            message.setData(data);

            try
            {
                messenger.send(message);
            }
            catch (RemoteException e)
            {
                LanriLorLog.error(TAG, "could not send data back to messenger", e);
            }
        }
    }

    private void handleSetRequest(final Intent intent)
    {
        final Bundle dataExtra = intent.getParcelableExtra(DATA_KEY);
        final String name = intent.getStringExtra(NAME_KEY);

        try
        {
            // Waits up to 10 seconds for a pending restore first, so the restore can't later
            // overwrite this write with older data; after the timeout it writes anyway.
            sessionData.putValue (name, dataExtra, 10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            LanriLorLog.error(TAG, "onSetData: could not set data " + name, e);
        }

        // Re-arms the alarm with the full bundle after every write, so the alarm's copy matches
        // the holder.
        scheduleAlarm();
    }

    private void scheduleAlarm()
    {
        SessionDataStorageWorkerReceiver.scheduleAlarm(this, getSessionData());
    }

    /**
     * Null data removes the named entry once the work runs.
     */
    public static void putSessionData(
        @NonNull Context context,
        @NonNull String name,
        @androidx.annotation.Nullable Bundle data)
    {
        final Intent intent = new Intent(SET_ACTION)
            .setComponent(getServiceComponent(context));
        intent.putExtra(DATA_KEY, data);
        intent.putExtra(NAME_KEY, name);

        LanriLorSDKBaseIntentService.enqueueServiceWork(context, intent, SessionDataStorageService.class);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // Intents with any other action are ignored.
        final String action = intent.getAction();

        if (GET_ACTION.equals(action))
        {
            handleGetRequest(intent);
        }
        else if (SET_ACTION.equals(action))
        {
            handleSetRequest(intent);
        }
    }
}
