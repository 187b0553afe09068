package com.lanrilor.net

object NetworkEtagPrefsConstants {
    /**
     * Same name as the file opened by ETagCache, though unused here.
     */
    private const val prefsName = "network_etag_prefs"
}
