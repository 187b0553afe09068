/*
 * Builds a LiveData list of privacy views from whichever web clip PrivacyManager holds, picking
 * the section by selectedItemType. subscribeToDmWebClipFetch suspends until the privacy endpoint
 * reports a successful fetch, then rebuilds the list through refreshChanges.
 */
package com.lanrilor.privacy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanrilor.privacy.PrivacyManager
import com.lanrilor.privacy.changeNotification.PrivacyViewModel
import com.lanrilor.privacy.datamodels.PrivacyItem
import com.lanrilor.privacy.networking.ApiEndpoint
import com.lanrilor.privacy.networking.ApiListener
import com.lanrilor.privacy.networking.ApiResult
import com.lanrilor.privacy.ui.AWPrivacyData.DeviceManagementItemType
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DeviceManagementDetailsViewModel(application: Application) : AndroidViewModel(application) {
    private val changeItems = MutableLiveData<List<PrivacyViewModel>>()
    var selectedItemType: MutableLiveData<DeviceManagementItemType> = MutableLiveData()

    init {
        // Starts empty so observers get a non-null list before any refresh.
        changeItems.value = emptyList()
    }

    private fun List<PrivacyItem>.toChangeItems(): List<PrivacyViewModel> {
        var changeItemsList: MutableList<PrivacyViewModel> = ArrayList()
        this.forEach {
            // Each item is turned into its view with the application context, keeping the source
            // order.
            changeItemsList.add(it.createView(getApplication()))
        }
        return changeItemsList
    }

    /**
     * Uses the latest downloaded web clip, else the accepted one. If both are null, the current
     * list stays unchanged.
     */
    fun refreshChanges(){

        (PrivacyManager.privacySettings.webClipLatestDownloaded ?:
            PrivacyManager.privacySettings.webClipAccepted)?.let {
                // A null selectedItemType falls through to the else branch, so the protection
                // section is shown by default.
                changeItems.value = when(selectedItemType.value) {
                    DeviceManagementItemType.WhatWeCollect -> it.whatWeCollect.toChangeItems()
                    DeviceManagementItemType.WhatWeCannotSee -> it.whatWeCannotSee.toChangeItems()
                    else -> it.howWeCanProtectYou.toChangeItems()
                }
            }
    }

    fun getChangeItems(): LiveData<List<PrivacyViewModel>> {
        return changeItems
    }

    // Suspends until the network manager reports a successful result for the privacy endpoint.
    suspend fun awaitWebClipFetch(): Boolean = suspendCoroutine { continuation ->
        PrivacyManager.endPoint?.let {
            // The listener is keyed to the current endpoint; the continuation is resumed only from
            // its callback.
            PrivacyManager.apiRegistry?.addListener(WebClipFetchCallback(continuation), it)
        }
    }

    fun subscribeToDmWebClipFetch() {
        // Runs on the main dispatcher because refreshChanges assigns LiveData.value, which must
        // happen on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            if (awaitWebClipFetch()) {
                refreshChanges()
            }
        }
    }

    private class WebClipFetchCallback(private val continuation: Continuation<Boolean>) : ApiListener {
        /**
         * Guards against a second success resuming the same continuation, which would throw
         * IllegalStateException.
         */
        private val resumed = AtomicBoolean(false)

        override fun onResult(result: ApiResult<String>, api: ApiEndpoint) {
            // Results for any other endpoint are ignored, and failures leave the coroutine
            // suspended, so the awaited value is only ever true.
            if (PrivacyManager.endPoint == api) {
                when(result) {
                    is ApiResult.Success -> if (resumed.compareAndSet(false, true)) continuation.resume(true)
                    else -> Unit
                }
            }
        }
    }
}
