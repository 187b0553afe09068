package com.mideria.mcm;

/**
 * Stand-in for the MyID workflow engine in the MCM native library (MCMAppNativeLibrary), which
 * runs provisioning, collection and unlock workflows against a MyID server. Neither the native
 * library nor a MyID server can be had here: the engine never finishes initialising, sends no
 * translations, and every workflow it is asked to run ends the way the engine ends one whose
 * server can't be reached, with the host's abort.
 */
final class MCMEngine {

    private MCMEngine() {
    }

    static void initialise(HostThread hostThread) {
        HostThread.setInitialised(false, false);
    }

    static void run(HostThread hostThread, HostThread.Mode mode, String parameter) {
        HostThreadWrapper.getInstance().getSoapStatus().requestFailed();
        hostThread.getHost().abort(-1, "The MyID server can't be reached");
    }

    static void post(HostThread hostThread, WorkflowState message, String info, String detail, String extra) {
        // Events are consumed by the native engine's workflow, which this stand-in doesn't run.
    }

    static String translation(String key) {
        return null;
    }
}
