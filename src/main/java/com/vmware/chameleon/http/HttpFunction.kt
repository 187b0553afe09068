/*
 * Sends one HTTPS request described by a JSON string argument and returns the response wrapped as
 * a pointer output. invoke reads the url, method, pinned public keys, headers and body from that
 * JSON. It then opens an HttpsURLConnection whose socket factory gets a pinning trust manager only
 * when keys are given, writes the body and buffers the whole response in memory. Header and body
 * problems in the arguments return code 1, failures during the exchange return code 2, and the
 * connection is disconnected in finally.
 */
package com.vmware.chameleon.http

import android.content.Context
import com.vmware.chameleon.function.Function
import com.vmware.chameleon.function.FunctionArg
import com.vmware.chameleon.function.FunctionOutput
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import org.json.JSONArray
import org.json.JSONObject

class HttpFunction(val context: Context) : Function {

    val log: Logger = Logger.getLogger("HttpFunction")

    override fun invoke(args: Array<FunctionArg>?): FunctionOutput? {
        args ?: return FunctionOutput.asError(1, "args required")
        args.isNotEmpty() || return FunctionOutput.asError(1, "http request required")

        // The first argument's data must be the JSON text as a String.
        val json = args.first().data as String
        val body: Any?
        val obj = JSONObject(json)

        val url: String
        val method: String?
        val publicKeys: Array<String>
        val publicKeyIndex: Int
        val headers: Array<String>

        // Hydrate JSON args and ensure valid options
        obj.has("url") || return FunctionOutput.asError(1, "url required")
        url = obj["url"] as String
        // A missing method defaults to GET, while a present but non-string value yields null.
        method = if (obj.has("method")) obj["method"] as? String else "GET"
        // The index defaults to 0 and must be stored in the JSON as an integer.
        publicKeyIndex = if (obj.has("pinned_public_key_index")) obj["pinned_public_key_index"] as Int else 0
        publicKeys = if (obj.has("pinned_public_keys")) (obj["pinned_public_keys"] as? JSONArray)?.stringArray() ?: arrayOf() else arrayOf()
        headers = if (obj.has("headers")) (obj["headers"] as? JSONArray)?.stringArray() ?: arrayOf() else arrayOf()
        // A second argument wins over a "body" key and may be any type, for example a ByteArray;
        // with neither, no body is sent.
        body = if (args.count() > 1) args[1].data else if (obj.has("body")) obj["body"] as? String else null

        val res = HttpResponse()
        val conn: HttpsURLConnection = URL(url).openConnection() as HttpsURLConnection
        val trustManager = if (publicKeys.isNotEmpty()) {
            PublicKeyPinningTrustManager(publicKeys, publicKeyIndex)
        } else null
        conn.sslSocketFactory = SecureTlsSocketFactory(trustManager)
        conn.doInput = true
        // The comparison ignores case, so "post", "PUT" and "delete" all enable output.
        if (!method.equals("GET", true)) conn.doOutput = true
        conn.requestMethod = method
        // Both timeouts are in milliseconds, so each is 15 seconds.
        conn.readTimeout = 15000
        conn.connectTimeout = 15000
        // Each header is "Name: value"; only the first colon followed by whitespace splits it, so
        // a value such as "a: b: c" is kept whole as "b: c".
        val regex = Pattern.compile(":\\s+?")
        headers.forEach {
            val h = it.split(regex, 2)
            if (h.count() > 1) {
                conn.setRequestProperty(h[0], h[1])
            }
        }

        try {
            // A body of any other type, or null, is skipped and no Content-Length is set.
            when (body) {
                // If the body is a string
                is String -> {
                    // Kotlin encodes as UTF-8, so Content-Length counts bytes, not characters: "é"
                    // gives 2.
                    val bytes = body.toByteArray()
                    conn.setRequestProperty("Content-Length", bytes.size.toString())
                    conn.outputStream.write(bytes)
                    conn.outputStream.close()
                }
                // If the body is raw bytes
                is ByteArray -> {
                    conn.setRequestProperty("Content-Length", body.size.toString())
                    conn.outputStream.write(body)
                    conn.outputStream.close()
                }
                is InputStream -> {
                    // The whole stream is read before writing so its length is known; the stream
                    // is not closed here.
                    val bytes = body.readBytes()
                    conn.setRequestProperty("Content-Length", bytes.size.toString())
                    conn.outputStream.write(bytes)
                    conn.outputStream.close()
                }
            }

            // Open the connection
            conn.connect()
            val body = ByteArrayOutputStream()
            // Buffered read the response body stream
            val buffer = ByteArray(1024)
            try {
                // HttpURLConnection throws here for error statuses such as 404; the warning is
                // logged and content stays empty, while the status below is still recorded.
                var length = conn.inputStream.read(buffer)
                while (length != -1) {
                    body.write(buffer, 0, length)
                    length = conn.inputStream.read(buffer)
                }
                conn.inputStream.close()
            } catch (e: IOException) {
                log.log(Level.WARNING, "I/O exception making http request", e)
            }

            // Put response headers in map
            val headers = mutableMapOf<String, String>()
            // HttpURLConnection reports the status line under a null key, which is skipped.
            conn.headerFields.forEach { (key, values) ->
                key ?: return@forEach
                values.forEach {
                    // Later values overwrite earlier ones, so two Set-Cookie headers leave only
                    // the second.
                    headers[key] = it
                }
            }

            // Build response; the connection is disconnected in finally
            res.content = body.toByteArray()
            // The lookup ignores case; a response with no content type header falls back to the
            // default.
            res.contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value ?: "application/octet"
            res.status = conn.responseCode
            res.headers = headers
        } catch (e: SSLHandshakeException) {
            // Handshake failures, which include a rejected pinned key, return code 2 without
            // logging.
            return FunctionOutput.asError(2, "I/O exception SSL pinning failed ${e.message}")
        } catch (e: IOException) {
            log.log(Level.WARNING, "IO exception making http call", e)
            return FunctionOutput.asError(2, "I/O exception making http call ${e.message}")
        } catch (e: Exception) {
            log.log(Level.SEVERE, "Exception making http request", e)
            return FunctionOutput.asError(2, "Unknown exception making http call ${e.message}")
        } finally {
            conn.disconnect()
        }
        // Reached only when the try block finished without a caught exception.
        return FunctionOutput.asPointer(res)
    }

    @Suppress("UNCHECKED_CAST")
    private fun JSONArray.stringArray(): Array<String> = Array(length()) { get(it) as String }
}
