/*
 * Turns credential add and remove events into broadcasts delivered through LocalBroadcastManager
 * to receivers in the same app process. Single add or remove events carry the credential id as an
 * extra, while the start and stop of an add or remove phase carry a reason text. Each event is
 * logged at debug level before it is sent.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class CredentialNotify {
    public static final String ACTION_CREDENTIAL_ADD =
            "com.mideria.myIDSecurityLibrary.CredentialNotify.Add";
    public static final String ACTION_CREDENTIAL_REMOVE =
            "com.mideria.myIDSecurityLibrary.CredentialNotify.Remove";
    public static final String ACTION_CREDENTIAL_ADD_START =
            "com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Start";
    public static final String ACTION_CREDENTIAL_REMOVE_START =
            "com.mideria.myIDSecurityLibrary.CredentialNotify.Remove.Start";
    public static final String ACTION_CREDENTIAL_ADD_STOP =
            "com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Stop";
    public static final String ACTION_CREDENTIAL_REMOVE_STOP =
            "com.mideria.myIDSecurityLibrary.CredentialNotify.Remove.Stop";
    /**
     * Used as the extra key for the credential id on add and remove broadcasts, not as an intent
     * action.
     */
    public static final  String ACTION_CREDENTIALID = "com.mideria.myIDSecurityLibrary.CredentialId";
    /**
     * Extra key holding the reason text on start and stop broadcasts.
     */
    public static final  String ACTION_CREDENTIAL_REASON = "com.mideria.myIDSecurityLibrary.CredentialNotify.Reason";

    private Context context;

    /**
     * The context is kept for this object's lifetime and used to reach the LocalBroadcastManager
     * instance on every send.
     */
    CredentialNotify(Context theContext) {
        this.context = theContext;
    }

    private void CredentialNotifyAddRemove(String aCredentialID, boolean anAdd) {
        MyIDSecurityLibraryPrivate.log(
                Log.DEBUG,
                "Credential " +
                        aCredentialID + " " +
                        (anAdd ? "Added" : "Removed")
        );

        Intent broadcastIntent = new Intent();
        // anAdd picks between the two single-event actions: true sends the Add action, false the
        // Remove action.
        broadcastIntent.setAction(anAdd ? ACTION_CREDENTIAL_ADD : ACTION_CREDENTIAL_REMOVE);
        broadcastIntent.putExtra(ACTION_CREDENTIALID, aCredentialID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    private void CredentialNotifyStartStop(String aReason, boolean aStart, boolean anAdd) {
        MyIDSecurityLibraryPrivate.log(
                Log.DEBUG,
                "Credential " +
                        (anAdd ? "add" : "remove") + " " +
                        (aStart ? "Started" : "Stopped") + " " +
                        aReason
        );

        Intent broadcastIntent = new Intent();
        // Chooses one of four actions: aStart selects the Start or Stop family and anAdd selects
        // Add or Remove, so start=false with add=true gives ACTION_CREDENTIAL_ADD_STOP.
        broadcastIntent.setAction( aStart ?
                (anAdd ? ACTION_CREDENTIAL_ADD_START : ACTION_CREDENTIAL_REMOVE_START) :
                (anAdd ? ACTION_CREDENTIAL_ADD_STOP : ACTION_CREDENTIAL_REMOVE_STOP) );
        broadcastIntent.putExtra(ACTION_CREDENTIAL_REASON, aReason);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static native synchronized void OnStart(Context context);

    public static native synchronized void OnStop();
}
