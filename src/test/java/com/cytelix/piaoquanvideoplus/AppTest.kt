package com.cytelix.piaoquanvideoplus

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.cytelix.module.http.http.clearWaitMidRequest
import com.cytelix.module.http.http.requestMid
import com.cytelix.module.common.PrefUtils
import com.cytelix.piaoquanvideoplus.community.fragment.home.CommunityHomeRecommendFragment
import com.cytelix.piaoquanvideoplus.util.restoreLoginUser
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LinkedLruCacheManager
import com.cytelix.stub.server.StubServer
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object TestServer {
    /**
     * Set as soon as the object is first touched, so the address is published before any test can
     * read app.baseUrl.
     */
    var server: StubServer = StubServer.start().also { System.setProperty("app.baseUrl", it.baseUrl) }

    /**
     * The server goes away and comes back on the same address.
     */
    fun restart(whileDown: () -> Unit) {
        // Read before stop(), so the new server binds the same port and the published address
        // stays valid.
        val port = java.net.URI(server.baseUrl).port
        server.stop()
        whileDown()
        server = StubServer.start(port)
    }
}

/**
 * Runs the app in Robolectric against the backend stand-in, each test from a fresh install.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = TestServer.server
    val app: App get() = RuntimeEnvironment.getApplication() as App
    private val controllers = mutableListOf<ActivityController<*>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Signed in as 小明 (uid 1) on an earlier run: his stored login, restored. */
    fun signedIn() {
        val user = org.json.JSONObject(java.net.URL(server.baseUrl + "user/oneKeyLogin?loginToken=pns-13800000000").readText())
            .getJSONObject("data")
        PrefUtils.putString(app, "LOGIN_USER", user.toString())
        restoreLoginUser(app)
    }

    @Before
    fun freshInstall() {
        server.reset()
        requestMid = null
        clearWaitMidRequest()
        restoreLoginUser(app)
        CommunityHomeRecommendFragment.launchCachedVideos.clear()
        PhoneNumberAuthHelper.setDevicePhoneNumber(null)
        EventBus.getDefault().removeAllStickyEvents()
        // Drafts' tasks kept from an earlier test's service would run its messages here.
        LinkedLruCacheManager.queue.snapshot().keys.iterator().let { while (it.hasNext()) { it.next(); it.remove() } }
    }

    @After
    fun closeScreens() {
        // Newest screen first, as the back stack would close them; runCatching keeps one failing
        // teardown from leaving the rest open.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        services.values.forEach { runCatching { it.destroy() } }
        GSYVideoManager.releaseAllVideos()
    }

    /**
     * The ids of a feed page as the server ranks it for the logged-in user.
     */
    fun serverIds(path: String): List<Int> = org.json.JSONObject(java.net.URL(server.baseUrl + path).openConnection()
        .apply { setRequestProperty("token", com.cytelix.module.http.http.HttpClient.token) }.getInputStream().reader().readText())
        .getJSONArray("data").let { data -> (0 until data.length()).map { data.getJSONObject(it).getInt("id") } }

    /**
     * Focus is given after setup(), so views that wait for window focus act as they would on
     * screen.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().windowFocusChanged(true).get()

    /** The controller of a screen launch() started, to take it through its lifecycle. */
    fun controller(activity: Activity): ActivityController<*> = controllers.first { it.get() === activity }

    /**
     * Creates each service the app asked to start, once, and hands it the start, as the device would.
     */
    fun runStartedServices() {
        while (true) {
            // Each call takes the intent off the queue, so the loop ends once every start has been
            // handed over.
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            // A second start of the same service reuses its instance and only calls startCommand
            // again.
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }.startCommand(0, 0)
        }
    }

    /**
     * Follows the activity that `from` started last.
     */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // This takes the intent off the queue, so a second follow() needs a second start.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
        if (intent.component?.className != cls.name) throw AssertionError("started ${intent.component}")
        return launch(cls, intent)
    }

    /**
     * Lets the main looper and the network work until done() holds.
     */
    fun waitFor(what: String, done: () -> Boolean) {
        // 10 s at 20 ms per pass gives about 500 checks.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
