package com.mideria.diagnostics;

/**
 * Trace of the host application's file and workflow steps, written to the debug log.
 */
public final class Trace {

    private Trace() {
    }

    public static void log(String message) {
        com.mideria.util.Log.debug(message);
    }
}
