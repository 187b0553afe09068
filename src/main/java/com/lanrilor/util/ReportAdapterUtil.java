/*
 * Routes preference error codes and optional log strings to the Context when that Context
 * implements PreferenceErrorListener. The two methods differ only in which listener callback they
 * invoke.
 */
package com.lanrilor.util;

import android.content.Context;

import com.lanrilor.storage.PreferenceErrorListener;

public final class ReportAdapterUtil
{
    private static final String REPORT_TAG = "ReportAdapterUtil";

    public static void reportPreferenceError(Context aContext,
                                             PreferenceErrorListener.PreferenceErrorCode aErrorCode,
                                             String... aLogData)
    {
        // The callback receives the code and the varargs array exactly as given, which may be null
        // or empty. A Context that is not a listener gets no callback.
        if(aContext instanceof PreferenceErrorListener)
        {
            ((PreferenceErrorListener) aContext).onPreferenceError(aErrorCode, aLogData);
        }
        else if(aLogData != null)
        {
            for(String message : aLogData)
            {
            }
        }
    }

    /**
     * Same dispatch as reportPreferenceError, but it goes to onSecurePreferenceError.
     */
    public static void reportPreferenceEvent(Context aContext,
                                             PreferenceErrorListener.PreferenceErrorCode aErrorCode,
                                             String... aLogData)
    {
        if(aContext instanceof PreferenceErrorListener)
        {
            ((PreferenceErrorListener) aContext).onSecurePreferenceError(aErrorCode, aLogData);
        }
        else if(aLogData != null)
        {
            for(String message : aLogData)
            {
            }
        }
    }
}
