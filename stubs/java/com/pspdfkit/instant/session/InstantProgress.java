package com.pspdfkit.instant.session;

/*
 * Stand-in for the sync progress of the PDF kit's Instant session (its sync server and native
 * client are not available): only the type its controller streams.
 */
public class InstantProgress {
}
