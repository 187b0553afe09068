package com.lanrilor.net

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import org.koin.java.KoinJavaComponent

object ETagCache {

    private val gson = Gson()

    private val prefs: SharedPreferences =
        KoinJavaComponent.get<Context>(Context::class.java).getSharedPreferences("network_etag_prefs", Context.MODE_PRIVATE)

    /**
     * commit() writes synchronously; let {} discards its Boolean so the call returns Unit.
     */
    fun clear() = prefs.edit().clear().commit().let { }

    /**
     * With the default expiration of 0, the tag is returned on every later lookup.
     */
    @JvmOverloads
    fun saveEtag(endpoint: String, etag: String, expiration: Long = 0) =
        prefs.edit().putString(endpoint, gson.toJson(ETag(etag, expiration))).apply()

    // Returns the stored ETag while its expiration time is still ahead (or 0, meaning none), otherwise null.
    fun getValidEtag(endpoint: String): String? = prefs.getString(endpoint, null)?.let { json ->

        val etagEntry = gson.fromJson<ETag>(json, ETag::class.java)

        val currentTime = System.currentTimeMillis()

        // An expiration that is set and has been reached hides the tag; 0 always returns it.
        if (etagEntry.expiration != 0L && etagEntry.expiration <= currentTime) {

            null as String?

        } else {

            etagEntry.eTag

        }
    }

    /**
     * Stored per endpoint key as Gson JSON in the shared preferences file.
     */
    private data class ETag(val eTag: String, val expiration: Long)
}
