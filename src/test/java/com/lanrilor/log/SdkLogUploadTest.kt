package com.lanrilor.log

import com.lanrilor.app.KoinBootstrap
import com.lanrilor.log.impl.RollingFileAggregator
import com.lanrilor.login.AuthenticationRequest
import com.lanrilor.login.Credentials
import com.lanrilor.net.ServerAddress
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.console.ConsoleStandIn

/**
 * The SDK log job as the console's "fetch device log" command runs it (FetchDeviceLogHandler):
 * the logger the start installs collects the app's log lines, and a level-1 request uploads them,
 * signed with the session key, to the console stand-in's logging endpoint on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class SdkLogUploadTest {

    private lateinit var console: ConsoleStandIn
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        SDKContextHolder.getInstance().onAppStart(app)
        KoinBootstrap.startKoin(app)
        console = ConsoleStandIn().start(0)
        val signIn = AuthenticationRequest(app, Credentials("user1", "password1".toCharArray()), "", 2,
            ServerAddress.fromUrl(console.url, true), "standin")
        signIn.send()
        val model = KoinJavaComponent.get(SDKDataModel::class.java)
        model.setServerUrl(console.url)
        model.setHmacToken(signIn.response.authToken.toByteArray())
    }

    @After
    fun stopConsole() {
        console.stop()
        KoinContextHandler.stop()
    }

    @Test
    fun aFetchLogRequestUploadsTheCollectedLinesToTheConsole() {
        // As the start's delegate sets logging up (AWSDKApplicationDelegate.setUpLogging).
        LogInfoProviderHolder.setProvider(SdkLogInfoProvider)
        SDKLogManager.initializeLogger(app, MinLevelFilter(4), TimestampLogFormatter(),
            RollingFileAggregator(LogSchema(app.filesDir.path + File.separator + "sdk_logs")))
        val aggregator = SDKLogManager.getLogPipeline().aggregator
        val ready = System.currentTimeMillis() + 10000
        while (!aggregator.initialized() && System.currentTimeMillis() < ready) {
            Thread.sleep(20) // the aggregator opens its files on a worker
        }
        LanriLorLog.info("SdkLogUploadTest", "a line the console should receive")

        val done = CountDownLatch(1)
        val request = LogRequest(app).apply {
            action = 1
            uploadToConsole = true
            timeout = 10000
        }
        SDKLogManager.dispatchLogRequest(app, request, object : LogRequestListenerImpl(app, null) {
            override fun onComplete() = done.countDown()
            override fun onError(th: Throwable) = done.countDown()
        })
        assertTrue(done.await(20, TimeUnit.SECONDS))

        val uploads = console.getUploads("logging")
        assertEquals(console.requests.toString(), 1, uploads.size)
        val uploaded = String(uploads[0])
        assertTrue(uploaded, uploaded.contains("a line the console should receive"))
    }

    @Test
    fun aSavedRegularActionIsReadBackByTheNextRequest() {
        LogRequest(app).apply { action = 1 }.save()

        assertEquals(1, LogRequest(app).action)
    }

    @Test
    fun aRolloverKeepsTheNewestArchivesUpToTheMaximumCount() {
        val folder = File(app.filesDir, "purged_logs").apply { mkdirs() }
        val now = System.currentTimeMillis()
        val archives = (1..6).map { "${now - 1000L * (10 - it)}_${now - 1000L * (9 - it)}.txt" }
        archives.forEach { File(folder, it).writeText("entry") }
        val aggregator = RollingFileAggregator(LogSchema(folder.path, maxFileCount = 3))

        aggregator.query(LogSelection.AllSelection) // rolls over, then purges
        aggregator.close()

        val kept = folder.list()!!.filterNot { it.endsWith(RollingFileAggregator.ACTIVE_SUFFIX) }.sorted()
        assertEquals(archives.takeLast(3), kept)
    }
}
