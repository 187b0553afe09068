package com.lanrilor.privacy

import android.content.Context
import android.widget.Button
import com.lanrilor.privacy.networking.ApiEndpoint
import com.lanrilor.privacy.networking.DefaultApiRegistry
import com.lanrilor.privacy.ui.AWPrivacyMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The privacy consent job: PrivacyManager opens the consent screen, the user accepts, and the
 * caller hears the result while consent is no longer required.
 */
@RunWith(RobolectricTestRunner::class)
class PrivacyManagerTest {

    @Test
    fun acceptingTheConsentScreenRecordsConsent() {
        val app = RuntimeEnvironment.getApplication()
        PrivacyManager.init(app.getSharedPreferences("privacy_test", Context.MODE_PRIVATE))
        val config = AWPrivacyConfig().apply { applicationName = "Security" }
        assertTrue(PrivacyManager.shouldShowPrivacyScreen(config))

        var result: PrivacyResult? = null
        PrivacyManager.launchPrivacyActivity(app, config, object : PrivacyResultCallback() {
            override fun onResult(answer: PrivacyResult) {
                result = answer
            }
        })
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AWPrivacyMainActivity::class.java.name, started.component!!.className)

        val activity = Robolectric.buildActivity(AWPrivacyMainActivity::class.java, started).setup().get()
        activity.findViewById<Button>(R.id.gdpr_privacy_accept)!!.performClick()

        assertEquals(AWPrivacyResultType.SUCCESS, result!!.resultType)
        assertFalse(PrivacyManager.isUserConsentRequired())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anEndpointWhoseUrlDoesNotParseDoesNotBlockLaterStarts() {
        val app = RuntimeEnvironment.getApplication()
        PrivacyManager.init(app.getSharedPreferences("privacy_test", Context.MODE_PRIVATE))
        val registry = DefaultApiRegistry(PrivacyManager.privacySettings)
        val endpoint = ApiEndpoint.UrlEndpoint("http://")
        registry.startRequest(endpoint)
        assertFalse(registry.isRegistered(endpoint))
    }
}
