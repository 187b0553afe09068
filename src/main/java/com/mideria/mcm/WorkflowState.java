package com.mideria.mcm;

/**
 * The workflow events the MyID engine posts to the host, in the engine's numbering (the host
 * application maps an event number to its constant by position). The user input a dialog collects
 * for the current step is handed to the host application here, which then resumes the engine.
 */
public enum WorkflowState {
    eProvisionDevice,
    eGetJobs,
    eCollectUpdates,
    ePinUnblock,
    eRemotePinUnlock,
    eProgress,
    eDone,
    eAbort,
    eMaxEvents;

    private static HostApplication host() {
        return HostThreadWrapper.getInstance().getHost();
    }

    /** The PIN the host's prompt returns. */
    public void setPin(String pin) {
        host().answer = pin;
    }

    public void setOTP(String otp) {
        host().answer = otp;
    }

    /** The answer to a question or to a remote unlock challenge. */
    public void setAnswer(String answer) {
        host().answer = answer;
    }

    public void setLogonName(String logonName) {
        host().logonName = logonName;
    }

    /** Resumes the engine waiting for this step's input. */
    public void unlock() {
        host().unlock();
    }

    /** Ends this step as aborted by the user and resumes the engine. */
    public void cancel() {
        HostApplication host = host();
        host.aborted = true;
        host.unlock();
    }

    public OperationFlowCode getOperationCode() {
        switch (this) {
            case eProvisionDevice:
                return OperationFlowCode.eProvisionDevice;
            case eGetJobs:
            case eCollectUpdates:
                return OperationFlowCode.eCollectUpdates;
            case ePinUnblock:
            case eRemotePinUnlock:
                return OperationFlowCode.ePinUnlock;
            default:
                return OperationFlowCode.eNone;
        }
    }
}
