package com.lanrilor.sdk.context.awsdkcontext.handlers

import com.lanrilor.sdk.certificate.CertificateManager
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Chain handler that asks the certificate manager to fetch the certificates.
 */
internal class CertificateRefreshHandler : SDKBaseHandler(), KoinComponent {

    override fun handle(dataModel: SDKDataModel) {
        logStart(dataModel)

        // Fetch the certificates through the certificate manager provided by Koin.
        val certificateManager: CertificateManager = get()
        // The chain proceeds right after this call returns; it does not wait for any result beyond
        // that.
        certificateManager.fetchAllCertificates()

        proceed(dataModel)
    }
}
