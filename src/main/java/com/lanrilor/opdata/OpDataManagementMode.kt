/*
 * Maps a device's enrollment state to the management mode reported with operational data; the
 * string that gets sent is valueForSuperCollider. For example, HUB_REGISTERED becomes REGISTERED,
 * which is sent as "registered".
 */
package com.lanrilor.opdata

import com.lanrilor.sdk.AnchorAppEnrollmentState

enum class OpDataManagementMode(val valueForSuperCollider: String) {
    AE_WORK_MANAGED_DO("workmanaged"),
    AE_WORK_PROFILE_PO("workprofile"),
    AE_COPE_WORK_MANAGED("cope_workmanaged"),
    AE_COPE_WORK_PROFILE("cope_workprofile"),
    KNOX("knox"),
    KNOX_PLAY_FOR_WORK("knoxplayforwork"),
    AOSP("aosp"),
    LEGACY_ENROLLED("legacy"),
    REGISTERED("registered"),
    STAND_ALONE("standalone"),
    CONSUMER("consumer");

    companion object {
        /**
         * The when has no else branch, so it must cover every state and a new state fails to
         * compile until it is mapped; STAND_ALONE and CONSUMER are never returned here.
         */
        @Throws(Exception::class)
        fun fromEnrollmentState(enrollmentState: AnchorAppEnrollmentState): OpDataManagementMode {
            return when (enrollmentState) {
                AnchorAppEnrollmentState.DEVICE_OWNER -> AE_WORK_MANAGED_DO
                AnchorAppEnrollmentState.PROFILE_OWNER -> AE_WORK_PROFILE_PO
                AnchorAppEnrollmentState.DEVICE_OWNER_COPE -> AE_COPE_WORK_MANAGED
                AnchorAppEnrollmentState.PROFILE_OWNER_COPE -> AE_COPE_WORK_PROFILE
                AnchorAppEnrollmentState.KNOX -> KNOX
                AnchorAppEnrollmentState.KNOX_PLAY_FOR_WORK -> KNOX_PLAY_FOR_WORK
                AnchorAppEnrollmentState.AOSP -> AOSP
                AnchorAppEnrollmentState.LEGACY_ENROLLED -> LEGACY_ENROLLED
                AnchorAppEnrollmentState.HUB_REGISTERED -> REGISTERED
                // UNKNOWN and UNENROLLED have no reporting mode and throw a plain Exception that
                // names the state, so callers must handle it.
                AnchorAppEnrollmentState.UNKNOWN,
                AnchorAppEnrollmentState.UNENROLLED -> throw Exception("Invalid operational data enrollment mode for reporting: ${enrollmentState.name}")
            }
        }
    }
}
