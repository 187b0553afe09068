package com.lanrilor.app

import android.content.Intent

/**
 * The contract AWSDKApplicationDelegate works against: everything an [ApplicationDelegate] holds,
 * plus the Activity that a finished login opens. The application (AWApplication) implements it
 * too, since the delegate casts the application to this type.
 */
interface AWSDKApplication : ApplicationDelegate {
    /**
     * AppAuthenticator opens this intent once the login chain has finished.
     */
    fun getMainActivityIntent(): Intent
}
