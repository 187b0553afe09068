package com.lanrilor.log.eventreporting;

import android.content.Context;

import com.lanrilor.core.Preconditions;
import com.lanrilor.util.NetworkEventListener;

/**
 * The EventLogger provides API for apps to call for NIAP logging.
 * To use it, first call {@link #init(Context)} or {@link #init(LogConfig, LogSendMessageData)} to initialize the logger.
 * {@link #init(Context)} is for AW SDK app as it initialize the providers automatically.
 * {@link #init(LogConfig, LogSendMessageData)} is for other apps. Apps need to implement
 * {@link LogConfig} and {@link LogSendMessageData}.
 * <p>
 * Developers call the following APIs as needed:
 * {@link #setLogLevel(EventSeverity)} is called when the log severity is changed.
 * {@link #send()} is called when it's desired to send the logs to the server and reset its content.
 * {@link #clear()} is called to clear persisted logs.
 */

public final class EventLogger {
    static EventLogDelegate delegate;

    private EventLogger() {
    }

    public static void log(final LogEvent event) {
        EventLogDelegate delegate = EventLogger.delegate;
        if (delegate != null) {
            delegate.log(event);
        }
    }

    public static void setLogLevel(final EventSeverity level) {
        EventLogDelegate delegate = EventLogger.delegate;
        if (delegate != null) {
            delegate.setSeverity(level);
        }
    }

    public static void send() {
        EventLogDelegate delegate = EventLogger.delegate;
        if (delegate != null) {
            delegate.flush();
        }
    }

    public static void clear() {
        EventLogDelegate delegate = EventLogger.delegate;
        if (delegate != null) {
            delegate.clear();
        }
    }

    /**
     * Returns the object to be called to log events.
     * <p>
     * Here is a sample call:
     * <pre>{@code
     *      EventLogger.init(this);
     * }</pre>
     *
     * @param context the application context
     * @return an object for network event logging
     */
    public static synchronized NetworkEventListener init(Context context) {
        Preconditions.requireNonNull(context);

        if (delegate == null) {
            LogConfig config = new FileLogConfig(context);
            LogSendMessageData dataSource = new SecurePrefMessageData(context);

            delegate = new EventLogDelegate(config, dataSource);
        }

        return delegate;
    }

    /**
     * Returns the object to be called to log events.
     * <p>
     * Here is a sample call:
     * <pre>{@code
     *      // code to provide LogConfig instance
     *      class FileConfig implements LogConfig {...}
     *      ...
     *      // code to provide LogSendMessageData instance
     *      class SendMessageData implements LogSendMessageData {...}
     *
     *      // call init method
     *      EventLogger.init(new FileConfig(), new SendMessageData());
     * }</pre>
     *
     * @param config     the configuration for the persistence of network events
     * @param dataSource the message data source required to send a message
     * @return an object for network event logging
     */
    public static synchronized NetworkEventListener init(LogConfig config, LogSendMessageData dataSource) {
        if (delegate == null) {
            delegate = new EventLogDelegate(config, dataSource);
        }

        return delegate;
    }

    public static boolean isInitialized() {
        return delegate != null;
    }
}
