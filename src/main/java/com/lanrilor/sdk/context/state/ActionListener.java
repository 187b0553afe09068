/*
 * Callback that receives an SDK action together with an optional, possibly null, map of named
 * parameters.
 */
package com.lanrilor.sdk.context.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.sdk.context.SDKAction;

import java.util.Map;

public interface ActionListener {

    void onAction(@NonNull SDKAction action, @Nullable Map<String, Object> parameters);
}
