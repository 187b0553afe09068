package com.lanrilor.privacy.networking

import androidx.annotation.VisibleForTesting
import com.lanrilor.privacy.RuntimeMarker
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@RuntimeMarker
object ApiCaller {
    private val client = OkHttpClient()

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildRequest(api: ApiRequest): Request? {
        val headerBuilder = Headers.Builder()

        api.headers?.forEach {
            headerBuilder.add(it.first, it.second)
        }

        var urlString = HttpUrl.parse(api.url)?.toString()

        if (urlString == null && !api.url.startsWith("http")) {
            urlString = HttpUrl.parse("https://${api.url}")?.toString()
        }

        return urlString?.let {
            Request.Builder()
                .method(api.method, null)
                .url(it)
                .headers(headerBuilder.build())
                .build()
        }
    }

    fun execute(api: ApiRequest, completion: (ApiResult<String>) -> Unit) {

        // If no request can be built, completion is called with an error.
        buildRequest(api)?.let {
            val callback = ResponseCallback(completion)
            client.newCall(it).enqueue(callback)
        } ?: completion(ApiResult.Error(ApiFailure.ExceptionFailure(java.io.IOException("Invalid url: ${api.url}"))))
    }

    internal class ResponseCallback(private val completion: (ApiResult<String>) -> Unit) : Callback {
        override fun onFailure(call: Call, e: java.io.IOException) {
            completion(ApiResult.Error(ApiFailure.ExceptionFailure(e)))
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.code() == 200 && response.body() != null) {
                completion(ApiResult.Success(response.body()!!.string()))
            } else {
                // Any other status, such as 404, closes the unread body before the status code is
                // reported.
                response.body()?.close()
                completion(ApiResult.Error(ApiFailure.HttpErrorFailure(response.code())))
            }
        }
    }
}
