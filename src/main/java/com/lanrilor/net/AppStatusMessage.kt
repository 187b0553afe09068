/*
 * Builds and sends a JSON POST asking the server for this app's access status, then turns the
 * reply into an AppStatusInfo. The request body carries the package name, the app version name and
 * the group id, and the address joins the given url with a path holding the device uid. When a
 * response arrives, onResponse checks the status code and body, and the reply's Content-Type
 * header chooses V2 or V1 parsing. Callers read appStatusInfo afterwards; it is null after a
 * failed, empty or unparsable response.
 */
package com.lanrilor.net

import android.content.Context
import com.lanrilor.app.ComponentMarker
import com.lanrilor.core.LanriLorDevice
import com.lanrilor.util.LanriLorLog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

@ComponentMarker
open class AppStatusMessage(val context: Context, val url: String, val groupId: String) : HttpPostMessage("") {
    /**
     * Stays null until a response has been handled successfully.
     */
    var appStatusInfo: AppStatusInfo? = null
        private set

    /**
     * The %s is filled with the LanriLor device uid when the server address is built.
     */
    val appStatusPath = "/deviceservices/awmdmsdk/v1/platform/5/uid/%s/appstatus"
    private val gson = Gson()

    override fun getContentType(): String {
        return "application/json"
    }

    /**
     * Asks for the version 2 format, but the Content-Type on the reply, not this header, decides
     * which parser runs.
     */
    override fun getCustomHttpHeaders(): Map<String, String> {
        return mapOf(
            "Accept" to "application/json;version=2"
        )
    }

    override fun getPostData(): ByteArray {
        val bundleId = context.packageName
        // A null versionName is sent as an empty string.
        val appVersionId = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        val json = gson.toJson(AppStatusRequest(bundleId, appVersionId, groupId))
        LanriLorLog.info(TAG, "getPostData $json")
        return json.toByteArray()
    }

    override fun getServerAddress(): HttpServerConnection {
        val serverAddress = HttpServerConnection.parse(url, true)
        // For a device uid of abc the path becomes
        // /deviceservices/awmdmsdk/v1/platform/5/uid/abc/appstatus.
        val path = String.format(appStatusPath, LanriLorDevice.getAwDeviceUid(context))
        serverAddress.appPath = path
        return serverAddress
    }

    override fun onResponse(bytes: ByteArray?) {
        super.onResponse(bytes)
        LanriLorLog.info(TAG, "onResponse $responseStatusCode")
        // Any status other than exactly 200 counts as a failure, and a previous result is cleared
        // so stale data is not read.
        if (responseStatusCode != 200 || bytes == null || bytes.isEmpty()) {
            appStatusInfo = null;
            LanriLorLog.warning(TAG, "Status $responseStatusCode or response is null")
            return
        }

        val jsonResponse = String(bytes)
        val responseContentType = getHeaderValue("Content-Type")
        // Only the first Content-Type value is consulted.
        parseResponse(jsonResponse, responseContentType[0])
    }

    private fun parseResponse(response: String, contentType: String) {
        LanriLorLog.info(TAG, "parseResponse $response")
        try {
            // This is a substring match, so a header with extra parameters after version=2 still
            // selects V2, while any other content type, including plain application/json, falls
            // back to V1.
            appStatusInfo = if (contentType.contains("application/json;version=2")) {
                val blueResponse = gson.fromJson(response, AppStatusV2Response::class.java)
                AppStatusInfo(blueResponse)

            } else {
                val legacyResponse = gson.fromJson(response, AppStatusV1Response::class.java)
                AppStatusInfo(legacyResponse)
            }
        } catch (e: JsonSyntaxException) {
            // On a parse failure appStatusInfo is cleared.
            appStatusInfo = null
            // Only JSON syntax errors are caught here.
            LanriLorLog.error(TAG, "Failed to parse app status response", e)
        }
    }

    companion object {
        private const val TAG = "AppStatusMessage"
    }
}
