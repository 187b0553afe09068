/*
 * Converts between a ClientAppInfo and an Android Bundle using six fixed string keys, so a Bundle
 * built by toBundle can be read back by fromBundle with the same fields. Both methods log their
 * entry, and each handles a null input by returning early instead of throwing.
 */
package com.lanrilor.sdk.clientapp;

import android.os.Bundle;
import android.util.Log;

import com.lanrilor.sdk.ClientAppInfo;

public class ClientAppInfoHelper
{
    private static final String TAG = "ClientAppInfoHelper";
    private static final String KEY_PACKAGE_NAME = "CL_PACKAGENAME";
    private static final String KEY_VERSION = "CL_VERSION";
    private static final String KEY_ELIGIBLE_ACTION = "CL_ELIGIBLE_ACTION";
    private static final String KEY_REQUESTED_ACTION = "CL_REQUESTED_ACTION";
    private static final String KEY_STATE = "CL_STATE";
    private static final String KEY_APP_PATH = "CL_APP_PATH";

    /**
     * Copies all six fields into a new Bundle, writing strings with putString and the action and
     * state values with putInt.
     */
    public static Bundle toBundle(ClientAppInfo clientAppInfo)
    {
        Log.d(TAG, " convertAppInfoToBundle().");
        if (clientAppInfo == null)
        {
            Log.d(TAG, " convertAppInfoToBundle() clientAppInfo is null.");
            // A null input yields the shared empty Bundle instead of a new one, so callers should
            // not add entries to the result.
            return Bundle.EMPTY;
        }
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PACKAGE_NAME, clientAppInfo.getPackageName());
        bundle.putString(KEY_VERSION, clientAppInfo.getVersion());
        bundle.putString(KEY_APP_PATH, clientAppInfo.getAppPath());
        bundle.putInt(KEY_REQUESTED_ACTION, clientAppInfo.getRequestedAction());
        bundle.putInt(KEY_ELIGIBLE_ACTION, clientAppInfo.getEligibleAction());
        bundle.putInt(KEY_STATE, clientAppInfo.getState());
        return bundle;
    }

    /**
     * Keys that are missing read back as 0 for ints and null for strings, so passing Bundle.EMPTY
     * gives an object with state 0, both actions 0 and null path, package and version rather than
     * null.
     */
    public static ClientAppInfo fromBundle(Bundle bundle)
    {
        Log.d(TAG, " convertBundleToAppInfo().");
        ClientAppInfo clientAppInfo = null;
        if (bundle == null)
        {
            Log.e(TAG, " convertBundleToAppInfo() : bundle is null.");
            return clientAppInfo;
        }
        int state = bundle.getInt(KEY_STATE);
        String appPath = bundle.getString(KEY_APP_PATH);
        String packageName = bundle.getString(KEY_PACKAGE_NAME);
        String version = bundle.getString(KEY_VERSION);
        int requestedAction = bundle.getInt(KEY_REQUESTED_ACTION);
        int eligibleAction = bundle.getInt(KEY_ELIGIBLE_ACTION);

        // Arguments go in the order state, path, package, version, requested action, eligible
        // action, which must match the constructor's parameter order.
        clientAppInfo = new ClientAppInfo(state, appPath, packageName, version, requestedAction, eligibleAction);
        return clientAppInfo;
    }
}
