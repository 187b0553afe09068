/*
 * Sends user feedback as JSON over an HTTP POST and reports the outcome through a callback.
 * submitFeedback serializes the model, requires an API key and either attached files or a message,
 * then hands off to sendFeedback, which posts asynchronously with the key in an x-api-key header.
 * The body is parsed into FeedbackBackendResult: status "success" maps to SUCCESS, any other
 * status to ERROR_INVALID_REQUEST_CONFIG, and transport failures or unparseable bodies to
 * ERROR_AWS_SERVICE_ERROR_OCCURRED. Validation errors reach the callback synchronously, network
 * outcomes later on an OkHttp thread.
 */
package com.vmware.appsupportkit

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class FeedbackBackend(feedbackApiKey: String?) {

    private var apiKey = feedbackApiKey
    /**
     * The feedback API; the system property [ENDPOINT_PROPERTY] points it elsewhere (a stand-in on
     * this machine).
     */
    private val feedbackEndpoint = System.getProperty(ENDPOINT_PROPERTY) ?: "https://feedback-api.example/prod"

    /**
     * Submit feedback to AWS backend.
     * @param feedbackModel This contains all the info needed to send the feedback after validation succeeds
     */
    internal fun submitFeedback(feedbackModel: FeedbackModel, callback : (result: AppSupportKitResult) -> Unit) {

        // The JSON is built and printed before validation, so it is produced even when the request
        // is then rejected.
        val feedbackData = Gson().toJson(feedbackModel)
        println(feedbackData)

        val awsUrlMessage = "Feedback_AWS_URL:: $feedbackEndpoint"
        println(awsUrlMessage)

        // Inside apply, invoke calls the callback and return leaves submitFeedback, so each path
        // reports exactly once.
        callback.apply {
            if (apiKey.isNullOrBlank()){
                invoke(AppSupportKitResult(AppSupportKitResultType.ERROR_MISSING_API_KEY))
                return
            }
            // Either condition suffices; an empty file list with a message of only spaces counts
            // as insufficient, because a blank message is treated as absent.
            if ((!feedbackModel.base64files.isNullOrEmpty()) || (!feedbackModel.userMessage.isNullOrBlank()))
                sendFeedback(feedbackData, callback)
            else{
                invoke(AppSupportKitResult(AppSupportKitResultType.ERROR_INSUFFICIENT_INFORMATION))
                return
            }
        }
    }

    /**
     * HTTP Post call to send feedback to the AWS backend
     */
    internal fun sendFeedback(feedbackData: String, callback: (result: AppSupportKitResult) -> Unit) {
        val client = OkHttpClient()
        val requestBody: RequestBody =
            RequestBody.create(MediaType.parse("application/json"), feedbackData)

        val request = Request.Builder()
            .url(feedbackEndpoint)
            .addHeader("x-api-key", apiKey)
            .post(requestBody)
            .build()
        // enqueue returns at once, so submitFeedback finishes before any network result arrives.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println(e.message)
                callback(
                    AppSupportKitResult(AppSupportKitResultType.ERROR_AWS_SERVICE_ERROR_OCCURRED).also {
                        it.additionalInfo = e.message
                    }
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val stringBuilder = StringBuilder()
                // Lines are joined without separators, so a multi-line JSON body is read as one
                // string.
                BufferedReader(InputStreamReader(response.body()?.byteStream())).forEachLine { stringBuilder.append(it) }

                println(stringBuilder.toString())

                // An empty body also yields null from Gson, so it ends in the same error as
                // malformed JSON.
                val parsed: FeedbackBackendResult? = try {
                    Gson().fromJson(stringBuilder.toString(), FeedbackBackendResult::class.java)
                } catch (e: JsonParseException) {
                    null
                }
                if (parsed == null) {
                    callback(AppSupportKitResult(AppSupportKitResultType.ERROR_AWS_SERVICE_ERROR_OCCURRED))
                    return
                }
                // Only the body is consulted, not the HTTP status code, and the comparison is
                // case-sensitive.
                if (parsed.status == "success")
                    callback(AppSupportKitResult(AppSupportKitResultType.SUCCESS))
                else {
                    callback(AppSupportKitResult(AppSupportKitResultType.ERROR_INVALID_REQUEST_CONFIG).also {
                        it.additionalInfo = parsed.reason
                    })
                }
            }
        })
    }

    companion object {
        const val ENDPOINT_PROPERTY = "appsupportkit.feedback.endpoint"
    }
}
