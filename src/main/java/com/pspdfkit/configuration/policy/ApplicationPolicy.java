package com.pspdfkit.configuration.policy;

import androidx.annotation.NonNull;

/**
 * The app's say over what the kit may do with document content.
 */
public abstract class ApplicationPolicy {

    /** What the kit asks permission for. */
    public enum PolicyEvent {
        /** Copying text to the clipboard or sharing it with other apps. */
        TEXT_COPY_PASTE
    }

    /** Whether the kit may do what the event names. */
    public abstract boolean hasPermissionForEvent(@NonNull PolicyEvent event);
}
