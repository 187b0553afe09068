package com.lanrilor.mutualtls;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * LanriLor Mutual TLS Authentication provider will notify changes to the storage using this interface.
 */
public interface StorageCallback
{
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RESULT_SUCCESS, RESULT_FAILURE})
    @interface Marker {}
    /**
     * These are the only values accepted for rotationResult under the Marker annotation.
     */
    int RESULT_SUCCESS = 0;
    int RESULT_FAILURE = 1;

    /**
     * Reports a rotation for the certificate under this alias, with its result and duration in
     * milliseconds.
     */
    void onRotation(@NonNull String alias, @Marker int rotationResult, long timeTakenMillis);
}
