/*
 * Two display states; stored by ordinal, so constant order matters.
 */
package com.bradaria.pivd.privacy;

public enum AWPrivacyDisplaySettings {
    PRIVACY_DISABLED,
    PRIVACY_ENABLED_FOR_ALL
}
