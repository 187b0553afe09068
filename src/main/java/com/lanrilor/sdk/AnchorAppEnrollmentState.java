package com.lanrilor.sdk;

/**
 * How the anchor (agent) app enrolled the device, as reported by the agent service.
 */
public enum AnchorAppEnrollmentState {
    UNKNOWN,
    UNENROLLED,
    LEGACY_ENROLLED,
    DEVICE_OWNER,
    DEVICE_OWNER_COPE,
    PROFILE_OWNER,
    PROFILE_OWNER_COPE,
    KNOX,
    KNOX_PLAY_FOR_WORK,
    HUB_REGISTERED,
    AOSP
}
