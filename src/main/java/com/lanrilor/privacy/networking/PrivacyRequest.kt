/*
 * Fetches privacy configuration with a JSON GET through ApiCaller, parses the body into a
 * PrivacyAPIResponse with Moshi, and stores it in the PrivacyConfigStore. Which store field
 * receives it depends on the store's accepted flag. On success, completion receives the raw body
 * string; otherwise it receives the error.
 */
package com.lanrilor.privacy.networking

import com.lanrilor.privacy.PrivacyConfigStore
import com.lanrilor.privacy.RuntimeMarker
import com.lanrilor.privacy.datamodels.PrivacyAPIResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

@RuntimeMarker
class PrivacyRequest(private val urlString: String, override val settings: PrivacyConfigStore) : ApiRequest {
    override val method: String = "GET"

    override val headers: List<Pair<String, String>>? = listOf(Pair(HTTPHeaderKeys.ContentType.value, HTTPContentType.JSON.value))

    override val url: String
        get() = urlString

    override fun <T : Any> execute(completion: (ApiResult<out T>) -> Unit ) {

        ApiCaller.execute(this) {
            // Error results are passed on as they are, so the registry hears of every outcome.
            if (it is ApiResult.Error) {
                completion(it)
            } else if (it is ApiResult.Success) {
                val type = PrivacyAPIResponse::class.java
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val jsonAdapter = moshi.adapter(type)

                try {
                    val response = jsonAdapter.fromJson(it.output)
                    // When accepted is set, the response becomes webClipAccepted and the flag is
                    // reset, so the next fetch writes webClipLatestDownloaded instead.
                    if (settings.accepted) {
                        settings.accepted = false
                        settings.webClipAccepted = response
                    } else {
                        settings.webClipLatestDownloaded = response
                    }

                    completion(ApiResult.Success(it.output as T))

                } catch (e: Exception) {
                    // Malformed JSON throws inside fromJson before any store write, so the store
                    // is left unchanged and completion gets the exception.
                    completion(ApiResult.Error(ApiFailure.ExceptionFailure(e)))
                }
            }
        }
    }
}
