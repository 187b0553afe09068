package com.pspdfkit.instant.listeners;

import com.pspdfkit.callbacks.ActivityDocumentListener;

/**
 * Listener for both document and Instant events.
 */
public interface InstantDocumentObserver extends ActivityDocumentListener, InstantDocumentListener {
}
