package com.mideria.mcm;

/**
 * The operation a workflow step belongs to.
 */
public enum OperationFlowCode {
    eNone,
    eProvisionDevice,
    eCollectUpdates,
    ePinUnlock
}
