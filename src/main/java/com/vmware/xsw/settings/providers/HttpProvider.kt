package com.vmware.xsw.settings.providers

import android.net.TrafficStats
import com.vmware.xsw.settings.Value
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Settings provider that makes sending `GET` and `POST` HTTP requests easy.
 *
 * Before executing a `GET` or `POST` request, some request parameters must be set first:
 * - url (required): Set the URL
 * key: `<base_key>.<tag>.url`
 * value: the URL as a `String` value
 * - method (required): Set the method
 * key: `<base_key>.<tag>.method`
 * value: the method (`GET` | `POST`) as a `String` value
 * - timeout (optional): Set the timeout for opening a communications link to the resource
 * referenced by the request or for reading data from the resource in ms (default: 10000)
 * key: `<base_key>.<tag>.timeout`
 * value: the timeout in ms as an `Int` value
 * - header (optional): Set an HTTP header
 * key: `<base_key>.<tag>.header.<header_name>`
 * value: the value of the header as a `String` value
 * - body (optional): Set the request body
 * key: `<base_key>.<tag>.body`
 * value: the request body as a `String` value
 *
 * After a `GET` or `POST` request, the response is available:
 * - statusCode and headers: available after the response headers have been received
 * key1: `<base_key>.<tag>.response.statusCode`
 * value1: the status code as an `Int` value
 * key1: `<base_key>.<tag>.response.header.<header_name>`
 * value1: the value of the response header as a `String` value
 * - body: available after the response body has been received
 * key1: `<base_key>.<tag>`
 * value1: the response body as a `String` value
 */
open class HttpProvider : BaseProvider() {

    private val storage = HashMap<String, Value>()


    override fun get(context: Context?) {
        context ?: return

        if (!isKeyOutsideSchema(context)) {
            if (storage.containsKey(context.keypath)) {
                context.setResult(storage[context.keypath])
            }
            else {
                context.setUnmodifiedResult()
            }
            return
        }

        val requestKeys = RequestKeys(context.keypath)

        if (!storage.containsKey(requestKeys.urlKey) || !storage.containsKey(requestKeys.methodKey)) {
            context.setError(
                900702,
                "com.vmware.xsw.settings.http.Http",
                "${requestKeys.urlKey} and/or ${requestKeys.methodKey} not set prior to request"
            )
            return
        }
        executeRequest(context, requestKeys)
    }


    override fun set(context: Context?) {
        context ?: return

        storage[context.keypath] = context.result
        context.setUnmodifiedResult()
    }

    override fun remove(context: Context?) {
        context ?: return

        context.setResult(Value.createWithBool(storage.remove(context.keypath) != null))
    }

    override fun exists(context: Context?) {
        context ?: return

        context.setResult(Value.createWithBool(storage.containsKey(context.keypath)))
    }

    private class RequestKeys(keyPath: String) {
        val timeoutKey = "$keyPath.timeout"
        val methodKey = "$keyPath.method"
        val urlKey = "$keyPath.url"
        val headerKey = "$keyPath.header"
        val bodyKey = "$keyPath.body"
        val statusCodeKey = "$keyPath.response.statusCode"
        val responseHeaderKey = "$keyPath.response.header"
    }

    private fun isKeyOutsideSchema(context: Context): Boolean {
        return !context.keypath.removePrefix("${context.baseSchema}.").contains('.')
    }

    private fun executeRequest(context: Context, requestKeys: RequestKeys) {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = URL(storage[requestKeys.urlKey]!!.string).openConnection() as HttpURLConnection
            TrafficStats.setThreadStatsTag(Thread.currentThread().id.toInt())
            urlConnection.requestMethod = storage[requestKeys.methodKey]!!.string
            val timeout = storage[requestKeys.timeoutKey]?.int ?: 10_000
            urlConnection.connectTimeout = timeout
            urlConnection.readTimeout = timeout
            val keyPrefix = "${requestKeys.headerKey}."
            storage.filterKeys { it.startsWith(keyPrefix) }
                .forEach { (k, v) ->
                    val key = k.substring(keyPrefix.length)
                    urlConnection.setRequestProperty(key, v.string)
                }
            val body = storage[requestKeys.bodyKey]
            if (body != null) {
                urlConnection.doOutput = true
                urlConnection.outputStream.write(body.string.toByteArray())
            }
            storage[requestKeys.statusCodeKey] = Value.createWithInt(urlConnection.responseCode)
            val headers = urlConnection.headerFields
            headers.forEach { (k, v) ->
                val key = "${requestKeys.responseHeaderKey}.$k"
                storage[key] = Value.createWithString(v[0])
            }
            context.setResult(Value.createWithString(String(urlConnection.inputStream.readBytes())))
        }
        catch (e: MalformedURLException) {
            context.setError(
                900702,
                "com.vmware.xsw.settings.http.Internal",
                e.message
            )
        }
        catch (e: IOException) {
            context.setError(
                900702,
                "com.vmware.xsw.settings.http.Internal",
                e.message
            )
        }
        finally {
            urlConnection?.disconnect()
        }
    }
}
