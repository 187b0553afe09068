/*
 * Keeps one process-wide MessageHelper, which is created lazily as an AllowAllClassFilter unless a
 * caller has already installed one with replaceMessageHelper.
 */
package com.lanrilor.net

object AppResourceIds {
    private lateinit var messageHelper: MessageHelper

    fun getOrCreateMessageHelper(): MessageHelper {
        if (!::messageHelper.isInitialized) {
            messageHelper = AllowAllClassFilter()
        }
        return messageHelper
    }

    /**
     * Overwrites any helper already held, including the lazily created default.
     */
    fun replaceMessageHelper(messageHelper: MessageHelper) { AppResourceIds.messageHelper = messageHelper }
}
