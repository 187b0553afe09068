package com.lanrilor.mutualtls

/**
 * Implemented by an application class that wants to hear when the client TLS certificate of a
 * host is due for renewal or has expired.
 */
interface ClientTLSCertificateRotationListener {
    fun onRotation(host: String, certificateState: Int, certExpTime: Long)
}
