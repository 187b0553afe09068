package com.lanrilor.util

import android.content.Context
import android.content.ContextWrapper
import androidx.core.app.NotificationCompat
import com.lanrilor.app.AWSDKApplicationDelegate
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations.BlockUiProvider
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The SDK notification job: a notification built on the host application, which supplies the icon
 * through BlockUiProvider as the application delegates it, gets a small icon that can be drawn.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {

    private class Host(base: Context, provider: BlockUiProvider) : ContextWrapper(base), BlockUiProvider by provider

    @Test
    fun hostNotificationHasDrawableSmallIcon() {
        val app = RuntimeEnvironment.getApplication()
        val host = Host(app, AWSDKApplicationDelegate())
        val notification = NotificationCompat.Builder(host, "sdk_framework_admin").setColorAndIcon(host).build()
        assertNotNull(notification.smallIcon.loadDrawable(app))
    }
}
