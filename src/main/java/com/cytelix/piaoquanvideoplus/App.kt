package com.cytelix.piaoquanvideoplus

import com.cytelix.piaoquanvideoplus.bean.BaseConfigInfo
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.blankj.utilcode.util.Utils
import com.cytelix.module.common.PrefUtils
import com.cytelix.module.http.http.HttpClient
import com.cytelix.piaoquanvideoplus.util.restoreLoginUser

class App : Application() {

    companion object {
        /**
         * Set in onCreate; calling get() before that throws, as the lateinit is still unset.
         */
        private lateinit var instance: App

        @JvmStatic
        fun get(): App = instance

        /**
         * Whether videos play through the local caching proxy (videoproxy); none runs in this build.
         */
        val enablePlayerProxy = false
    }

    /**
     * Live activities, oldest first.
     */
    val activities = mutableListOf<Activity>()

    /** The activity started last that is still alive. */
    val currentActivity: Activity? get() = activities.lastOrNull()

    /** The app's settings. */
    val baseConfigInfo = BaseConfigInfo()

    /**
     * True until the splash has handled the permission prompt in this process.
     */
    var isRequestingPermissions = true

    val screenWidth: Int
        get() = resources.displayMetrics.widthPixels

    val screenHeight: Int
        get() = resources.displayMetrics.heightPixels

    override fun onCreate() {
        super.onCreate()
        // Set first, so everything below and any later component can use App.get().
        instance = this
        Utils.init(this)
        HttpClient.init(this)
        // Activities are added on creation and removed on destruction, so currentActivity is the
        // newest one not yet destroyed, even when it is stopped.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        // Without a stored agreement nothing here restores the user; thirdSDKInit then has to be
        // called once the user agrees.
        if (PrefUtils.getBoolean(this, "APP_AGREE_USER_PROTOCOL", false)) {
            thirdSDKInit()
        }
    }

    /**
     * Work that may start only after the user agreed to the protocol: the logged-in user is
     * restored from storage.
     */
    fun thirdSDKInit() {
        restoreLoginUser(this)
    }
}
