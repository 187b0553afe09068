/*
 * Mutable holder for a title, an optional subtitle and an integer image id.
 */
package com.lanrilor.privacy.changeNotification

data class PrivacyViewModel(
    var title: String,
    var subTitle: String?,
    var imageId: Int
)
