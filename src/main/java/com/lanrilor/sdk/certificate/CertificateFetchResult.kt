/*
 * Reports the outcome of a certificate fetch as a status, a numeric error code and optional
 * payloads. The certificate itself comes in certificateFetchResponse or, in the deprecated form,
 * in keyStoreJson. pendingRetryDataModel carries data for a retry. All fields are set once in the
 * constructor, where only status and errorCode are required.
 */
package com.lanrilor.sdk.certificate

import org.json.JSONObject

class CertificateFetchResult {
    val status : Status
    @Deprecated("Use CertificateFetchResponse to get Certificate data")
    val keyStoreJson : JSONObject?
    val errorCode : Int
    val pendingRetryDataModel : PendingRetryDataModel?
    val certificateFetchResponse: CertificateFetchResponse?

    enum class Status {
        SUCCESS, FAILURE, PENDING
    }

    constructor(
        status: Status,
        keyStoreJson: JSONObject? = null,
        errorCode: Int,
        pendingRetryDataModel: PendingRetryDataModel? = null,
        certificateFetchResponse: CertificateFetchResponse? = null
    ) {
        this.status = status
        this.keyStoreJson = keyStoreJson
        this.errorCode = errorCode
        this.pendingRetryDataModel = pendingRetryDataModel
        this.certificateFetchResponse = certificateFetchResponse
    }

    companion object {
        /**
         * ERROR_NONE is zero and every failure code is negative. The value -9 is not assigned.
         */
        const val ERROR_NONE: Int = 0
        const val ERROR_GENERIC: Int = -1
        const val ERROR_NETWORK: Int = -2
        const val ERROR_INVALID_RESPONSE: Int = -3
        const val ERROR_SERVER: Int = -4
        const val ERROR_TIMEOUT: Int = -5
        const val ERROR_INVALID_CERTIFICATE: Int = -6
        const val ERROR_KEYSTORE: Int = -7
        const val ERROR_CERTIFICATE_MISSING: Int = -8
        const val ERROR_INVALID_ARGUMENT: Int = -10
        const val ERROR_UNSUPPORTED: Int = -11
        const val ERROR_STORAGE: Int = -12

        const val ERROR_CANCELLED: Int = -13
        const val ERROR_PENDING_RETRY: Int = -14
    }
}
