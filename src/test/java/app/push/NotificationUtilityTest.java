/*
 * Checks what a push does when Koin has started but onAppStart was never called on the SDK
 * context. Registering a token throws, and sending a notification posts one notice of its own
 * rather than the given message. The asserts read the shadow notification manager for that
 * notice's title, its channel and the package that created its content intent.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.R;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A push message that arrives before the SDK runs: no commands can be fetched, the user is told instead. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilityTest {

    @After
    public void tearDown() {
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    @Test
    public void aPushBeforeTheSdkRunsPostsTheInitFailureNotificationAndTheTokenIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app); // as the SDK's start does
        // Obtained after Koin starts but without onAppStart, which is the state both calls below
        // run in.
        NotificationUtility push = NotificationUtility.getInstance(app);

        try {
            // fail is reached only if registerToken returns normally.
            push.registerToken("push-token");
            fail("a token was taken before the SDK was initialised");
        } catch (LanriLorSDKException expected) {
            // SDK_CONTEXT_MANAGER_MUST_INIT_FIRST
        }

        // The title and body passed here are not what the asserts check; the shown title comes
        // from the app's resources.
        push.sendNotification("title", "body", null);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification: this send posted once and nothing else posted in this test.
        assertEquals(1, Shadows.shadowOf(manager).size());
        Notification shown = Shadows.shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.awsdk_push_notification_msg_title),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("sdk_framework_admin", shown.getChannelId());
        // The tap action is a PendingIntent created by this app's own package.
        assertEquals(app.getPackageName(), shown.contentIntent.getCreatorPackage());
    }
}
