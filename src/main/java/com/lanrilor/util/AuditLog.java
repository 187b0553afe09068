package com.lanrilor.util;

import com.lanrilor.log.eventreporting.LogEvent;

/**
 * Utility class for LanriLorAudit logging.
 *
 * This class can be used globally to emit audit logs through the configured sink.
 */
public class AuditLog
{

    /**
     * Log tag used for LanriLorAudit logging.
     */
    private static final String AUDIT_TAG = "LanriLorAudit";

    /**
     * Shared static sink; events are dropped while it is null.
     */
    private static NetworkEventListener sink;

    /**
     * Passes an event to the audit sink, if one is set.
     *
     * @param logEvent The event to log.
     */
    public static void log(final LogEvent logEvent)
    {
        if (logEvent != null && sink != null)
        {
            sink.log(logEvent);
            // The string result is discarded.
            logEvent.toString();
        }
    }

    /**
     * Sets the sink that receives audit events.
     */
    public static void setSink(NetworkEventListener listner)
    {
        sink = listner;
    }
}
