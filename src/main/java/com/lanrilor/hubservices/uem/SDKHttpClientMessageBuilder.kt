/*
 * Turns a HubServiceRequest into a HubRequest backed by BaseMessage, so hub calls use the shared
 * message transport. The request supplies the method, path, content type, body and response
 * parsing. The environment supplies the server URL, and system trust specs are used. Once send
 * returns, the parsed body, the error, the response headers and the status are gathered into
 * result, which stays null until then.
 */
package com.lanrilor.hubservices.uem

import com.lanrilor.certpinning.TrustSpecs
import com.lanrilor.hubservices.HubServiceRequest
import com.lanrilor.hubservices.client.HubRequest
import com.lanrilor.hubservices.client.RequestFactory
import com.lanrilor.hubservices.model.EnvironmentInfo
import com.lanrilor.hubservices.model.HttpStatusCode
import com.lanrilor.net.BaseMessage
import com.lanrilor.net.ServerAddress
import java.io.InputStream

internal object SDKHttpClientMessageBuilder : RequestFactory {
    override fun <O> createRequest(environmentInfo: EnvironmentInfo, request: HubServiceRequest<O>): HubRequest<O> {
        val self = object : BaseMessage("android-mx-client"), HubRequest<O> {
            private var response: O? = null
            private var error: Throwable? = null
            override var result: HubRequest.HubResponse<O>? = null
            override val requestHeaders = object : HubRequest.RequestHeaders {
                override val headers: MutableSet<Pair<String, String>> = LinkedHashSet()
            }

            override fun getContentType(): String? = request.contentType() ?: super.getContentType()
            // Request headers are added after the base headers, so on a duplicate name the
            // request's value replaces the base one.
            override fun getCustomHttpHeaders(): Map<String, String> = super.getCustomHttpHeaders() + requestHeaders.headers.toMap()

            // Falls back to the base post data when the request gives no body.
            override fun getPostDataInput(): InputStream = request.body() ?: super.getPostDataInput()

            override fun getRequestMethod(): String = request.method().name

            override fun getServerAddress(): ServerAddress {
                val address = ServerAddress.forUrl(environmentInfo.serverURL, false)
                address.path = request.path()
                return address
            }

            override fun getTrustSpecs(): TrustSpecs = TrustSpecs.SystemTrustSpecs

            override fun onPreSend(): Boolean = true

            override fun onResponse(data: ByteArray?) {
                super.onResponse(data)
                // Whatever the base handling does, the body comes from the request's own parsing
                // of the raw bytes.
                response = request.processResponse(data)
            }

            override fun send() {
                try {
                    super.send()
                    // Transport failures are caught inside the base send and kept there.
                    error = getSendRequestThrownException()
                } catch (e: Exception) {
                    // An exception from the base send is recorded instead of rethrown, so a result
                    // is still built.
                    error = e
                }
                val outer = this
                // The snapshot is taken per send, and a later send replaces it.
                result = object : HubRequest.HubResponse<O> {
                    override val error: Throwable? = outer.error
                    override val responseHeaders: Set<Pair<String, Set<String>>> = outer.getResponseHeaders()
                            .map { it.key to it.value.toSet() }.toSet()

                    override val body: O? = outer.response

                    // Maps the raw response code through fromCode.
                    override val statusCode: HttpStatusCode = HttpStatusCode.fromCode(outer.getResponseStatusCode())
                }
            }

            // Left empty, so no HMAC request body is set for these requests.
            override fun setHMACRequestBody() {}

            override fun translateServerResponse(inputStream: InputStream?) {
                // When the request yields a body from the stream, the base translation is skipped.
                response = request.processResponse(inputStream)
                // default handling only when the request did not produce a result
                response ?: super.translateServerResponse(inputStream)
            }
        }
        return self
    }
}
