package com.lanrilor.privacy.changeNotification

/**
 * Supplies the text for one privacy section; the subtitle may be absent.
 */
interface PrivacyViewModelProvider {
    fun getSummary(): String
    fun getTitle(): String
    fun getSubTitle(): String?
}
