package com.mideria.mcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the process's workflow: its properties, the host application and its thread, and the
 * listeners of identity installation. Created by {@link #initialise}; the screens reach it
 * through {@link #getInstance()}.
 */
public final class HostThreadWrapper {

    /** Failures of the engine's SOAP requests to the MyID server during a workflow. */
    public static final class SoapStatus {
        private int failedRequests;

        public synchronized void requestFailed() {
            failedRequests++;
        }

        public synchronized boolean hasAtLeastOneSendSoapRequestFailure() {
            return failedRequests > 0;
        }

        synchronized void clear() {
            failedRequests = 0;
        }
    }

    private static HostThreadWrapper instance;

    private final WorkflowProperties workflowProperties = new WorkflowProperties();
    private final SoapStatus soapStatus = new SoapStatus();
    private final List<InstallationListener> installationListeners = new ArrayList<>();
    private Context context;
    private HostApplication host;
    private HostThread thread;

    private HostThreadWrapper() {
    }

    public static synchronized HostThreadWrapper getInstance() {
        if (instance == null) {
            instance = new HostThreadWrapper();
        }
        return instance;
    }

    /**
     * Sets up the host application with its dialogs (HostApplicationUI) and its thread; the
     * dialogs open from the given activity.
     */
    public synchronized void initialise(Context activityContext, com.mideria.se.ILogger logger) {
        this.context = activityContext.getApplicationContext();
        HostApplicationUI ui = new HostApplicationUI(null, logger, activityContext);
        thread = new HostThread(this.context, ui);
        ui.hostThread = thread;
        host = ui;
        retryInitialisation();
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized HostThread getThread() {
        return thread;
    }

    public synchronized HostApplication getHost() {
        return host;
    }

    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }

    public WorkflowState getCurrentWorkflowState() {
        return workflowProperties.getState();
    }

    public synchronized boolean isHostReady() {
        return thread != null && HostThread.isInitialised();
    }

    /** Asks the engine to initialise (again) with its server. */
    public void retryInitialisation() {
        HostThread hostThread = getThread();
        if (hostThread != null) {
            MCMEngine.initialise(hostThread);
        }
    }

    /** Runs the provisioning the workflow properties describe. */
    public void startProvisioning() {
        HostThread hostThread = getThread();
        if (hostThread != null) {
            soapStatus.clear();
            MCMEngine.run(hostThread, HostThread.Mode.eProvisionMode, workflowProperties.getUrl());
        }
    }

    public SoapStatus getSoapStatus() {
        return soapStatus;
    }

    /** After a failed request the engine is initialised again for the next attempt. */
    public void handleSoapRequestFailures() {
        soapStatus.clear();
        retryInitialisation();
    }

    public synchronized void addInstallationListener(InstallationListener listener) {
        installationListeners.remove(listener);
        installationListeners.add(listener);
    }

    /** The listener registered last, or null. */
    public synchronized InstallationListener getInstallationListener() {
        return installationListeners.isEmpty() ? null : installationListeners.get(installationListeners.size() - 1);
    }
}
