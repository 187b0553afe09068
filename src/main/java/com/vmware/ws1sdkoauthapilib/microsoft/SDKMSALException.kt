package com.vmware.ws1sdkoauthapilib.microsoft

/**
 * Raised by an [SDKMSALClient] call that cannot complete (registration check or token request).
 */
public class SDKMSALException(message: String?, cause: Throwable? = null) : Exception(message, cause)
