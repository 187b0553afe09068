/*
 * Contract for objects that supply a summary, a title and an optional subtitle.
 */
package com.lanrilor.privacy.changeNotification

interface PrivacyViewModelProvider {
    val summary: String
    val title: String
    val subTitle: String?
}
