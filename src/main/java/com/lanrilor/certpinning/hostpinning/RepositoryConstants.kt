/*
 * Holds the log tag used by the host-pinning repository in this package.
 */
package com.lanrilor.certpinning.hostpinning

const val TAG = "DefaultCertPinRepository"
