package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionContext;

/**
 * Runs one kind of action.
 */
public interface ActionExecutor {

    /** Whether the action was handled. */
    boolean executeAction(@NonNull Action action, @NonNull ActionContext context);
}
