/*
 * Shows the launch screen, asks for the user protocol and the runtime permissions, then opens one
 * of three home activities chosen by AppConstants. After permissions, a 2.5-second handler timer
 * and an optional request for recently cached videos race to call startMainActivity. Whichever
 * runs first cancels the other through handler.removeCallbacksAndMessages and rxManager.clear.
 * Fetched videos are kept in lastCachedVideos and handed to the next screen, either as an intent
 * extra or through a static list on CommunityHomeRecommendFragment. Clipboard contents are read on
 * each fresh launch, apart from that flow.
 */
package com.cytelix.piaoquanvideoplus.activity

import android.Manifest
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.module.common.PrefUtils
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.module.http.http.clearWaitMidRequest
import com.cytelix.module.http.http.executeWaitMidRequests
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.AppConstants
import com.cytelix.piaoquanvideoplus.MainActivity
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.getClipboardCutBoardInfo
import com.cytelix.piaoquanvideoplus.common.getClipboardReportData
import com.cytelix.piaoquanvideoplus.common.getClipboardVideoBean
import com.cytelix.piaoquanvideoplus.common.safeGetClipboardContent
import com.cytelix.piaoquanvideoplus.community.activity.CommunityMainActivity
import com.cytelix.piaoquanvideoplus.community.fragment.home.CommunityHomeRecommendFragment
import com.cytelix.piaoquanvideoplus.database.dao.VideoCacheDao
import com.cytelix.piaoquanvideoplus.util.MidUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.showProtocolDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlin.concurrent.thread

class SplashActivity : AppCompatActivity() {

    /**
     * Shared by the fallback timer and the cancel calls; clearing with a null token drops every
     * pending runnable, so only one launch of startMainActivity stays queued.
     */
    private val handler = Handler()

    private var mAdShowing = false

    private val rxManager = RxManager()

    /**
     * Set only by the network callbacks in getLastCachedVideo; it stays null when there is no
     * cache or the timer wins, and startMainActivity then launches without extras.
     */
    private var lastCachedVideos: ArrayList<VideoBean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window format, fullscreen and no-title are applied before super.onCreate, because
        // requestWindowFeature must be called before any content is added.
        window.setFormat(PixelFormat.TRANSLUCENT)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        hideSystemBar()
        CommonUtil.hideSupportActionBar(this, true, true)

        // 校验App是否已在运行
        if ((this.intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish()

            return
        }

        GSYVideoManager.releaseAllVideos()

        // 未同意用户协议时弹出协议弹窗
        if (!PrefUtils.getBoolean(this, "APP_AGREE_USER_PROTOCOL", false)) {
            // Accepting stores the flag, initialises the third-party SDKs and continues to
            // permissions; rejecting drops the queued requests and closes the app's entry screen.
            showProtocolDialog(this, {
                PrefUtils.putBoolean(this@SplashActivity, "APP_AGREE_USER_PROTOCOL", true)

                App.get().thirdSDKInit()

                checkMidPermissions()
            }, {
                clearWaitMidRequest()
                finish()
            }, false)
        } else {
            checkMidPermissions()
        }

        // Runs on every fresh launch, even before the protocol dialog has been answered.
        safeGetClipboardContent(this) {
            // 上报PlayInfo
            getClipboardReportData(this) { }

            // 后台静默请求VideoBean
            getClipboardVideoBean(this) { }

            // 获取剪切板内容
            getClipboardCutBoardInfo(this) { }
        }
    }

    private fun hideSystemBar() {
        // Below API 19 immersive sticky mode is unavailable, so only the bars are hidden.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
        } else if (Build.VERSION.SDK_INT >= 19) {
            val decorView = window.decorView
            // IMMERSIVE_STICKY keeps the bars hidden after a swipe reveals them for a moment, and
            // LAYOUT_HIDE_NAVIGATION lets the layout extend under the navigation bar.
            val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            decorView.systemUiVisibility = uiOptions
        }

    }

    private fun checkMidPermissions() {
        // The flag is written before the request, so the system dialog appears only on the first
        // launch; every later launch goes straight to doAfterPermission, whatever was granted.
        if (PrefUtils.getBoolean(this, "SPLASH_PERMISSION_ALERT", false)) {
            doAfterPermission()
        } else {
            PrefUtils.putBoolean(this, "SPLASH_PERMISSION_ALERT", true)

            val rxPermissions = RxPermissions(this)

            rxPermissions
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                    // 申请权限
                    .subscribe(object : Observer<Boolean> {
                        // RxPermissions.request emits one combined Boolean that is true only if
                        // all three permissions were granted; the flow continues in either case.
                        override fun onNext(t: Boolean) {
                            Log.e("UniqueIDUtils", "onNext = $t")

                            doAfterPermission()
                        }

                        override fun onComplete() {
                            Log.e("UniqueIDUtils", "onComplete")
                        }

                        override fun onError(e: Throwable) {
                        }

                        override fun onSubscribe(d: Disposable) {
                        }
                    })
        }
    }

    /**
     * Resets the cache preview state and, if App marked a permission request as pending, clears
     * that mark, computes the unique ID and flushes the requests queued for it. It then starts the
     * cache lookup and arms the 2.5-second fallback, clearing the handler first so repeated calls
     * leave one timer.
     */
    private fun doAfterPermission() {
        VideoCacheDao.resetPreviewAndClear()

        if (App.get().isRequestingPermissions) {
            App.get().isRequestingPermissions = false

            MidUtils.getUniqueID(App.get())
            MidUtils.saveUniqueFileIfNecessary(this)

            executeWaitMidRequests()
        }

        getLastCachedVideo(true)

        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            startMainActivity()
        }, 2500L)
    }

    private fun startMainActivity() {
        Log.e("startMainActivity", "startMainActivity")
        Exception().printStackTrace()

        // Cancelling both the timer and the in-flight request here makes sure that neither path
        // can start the home screen a second time.
        handler.removeCallbacksAndMessages(null)
        rxManager.clear()

        // Piaoquan gets only the first cached video, marked lastCachedVideo, as "insertVideo".
        // Community appends all of them to the fragment's static list and starts a background
        // fetch. Any other build opens its own MainActivity with no data.
        val intent = if (AppConstants.isPiaoquan()) {
            Intent(this@SplashActivity, MainActivity::class.java).apply {
                lastCachedVideos?.let {
                    if (it.isNotEmpty()) {
                        it[0].apply {
                            lastCachedVideo = true
                            putExtra("insertVideo", this)
                            if (recommendLogVO.isNotEmpty()) {
                                putExtra("recommendLogVO", recommendLogVO)
                            }
                        }

                    }
                }
            }
        } else if (AppConstants.isCommunity()) {
            Intent(this@SplashActivity, CommunityMainActivity::class.java).apply {
                lastCachedVideos?.let {
                    if (it.isNotEmpty()) {
                        CommunityHomeRecommendFragment.launchCachedVideos.addAll(it)
                    }
                }

                // The fetch starts while the intent is being built, before startActivity, so
                // results can arrive before the fragment exists.
                thread {
                    CommunityHomeRecommendFragment.findVideosFromNet(
                        reset = false,
                        inc = true,
                        callback = null
                    )
                }
            }
        } else {
            Intent(this@SplashActivity, com.cytelix.piaoquanvideoplus.musicvideoplus.home.mvp.ui.MainActivity::class.java)
        }

        startActivity(intent)
        finish()
    }

    /**
     * With successGoMain true, a successful response skips the rest of the timer and opens the
     * home screen at once. When no cache exists, nothing is requested and the timer alone moves
     * on.
     */
    private fun getLastCachedVideo(successGoMain: Boolean = true) {
        val startAction = {
            if (successGoMain) {
                handler.removeCallbacksAndMessages(null)

                startMainActivity()
            }
        }

        if (AppConstants.isCommunity()) {
            val caches = VideoCacheDao.getBatchCachedVideos(limit = 10)
            if (caches.isNotEmpty()) {
                val videoIds = Utils.getVideoIdsFromCache(caches)

                // rxManager.clear() on launch or back press cancels this request, so a late answer
                // cannot open the main screen a second time.
                rxManager.add(RequestService.getInstance()
                    .getVideosById(videoIds)
                    .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                        override fun responseOnNext(t: List<VideoBean>) {
                            val datas = ArrayList<VideoBean>()

                            // Results are matched back to the caches by id, in cache order, and
                            // caches with no returned video are skipped. For example, 10 caches
                            // and 7 returned videos give 7 entries, and only those 7 are removed
                            // from the cache.
                            caches.forEach { cache ->
                                val v = t.find { b -> b.id == cache.videoId }

                                v?.let {
                                    cache.syncToVideoBean(v)

                                    datas.add(v)
                                }
                            }

                            VideoCacheDao.removeVideoCache(datas)

                            lastCachedVideos = ArrayList(datas)

                            startAction()
                        }
                    }))
            }
        } else if (AppConstants.isPiaoquan()) {
            // 获取最近缓存视频的详情并同步缓存信息
            VideoCacheDao.getSingleVideoCache(55)?.let {
                // A null cache skips the request, so the 2.5-second timer decides when to leave.
                rxManager.add(RequestService.getInstance()
                    .getVideoDetail(it.videoId)
                    .subscribe(object : BaseResponseSubscriber<VideoBean>() {
                        override fun responseOnNext(t: VideoBean) {
                            // The list is replaced with a fresh one holding just this video after
                            // its cached fields are synced into the bean.
                            lastCachedVideos = ArrayList()

                            it.syncToVideoBean(t)

                            lastCachedVideos?.add(t)

                            startAction()
                        }
                    }))
            }
        }
    }

    override fun onBackPressed() {
        // Leaving with back cancels the pending timer and request, so the home screen does not
        // open after the user has left.
        handler.removeCallbacksAndMessages(null)
        rxManager.clear()

        super.onBackPressed()
    }

    override fun onPause() {
        // Disables the transition animation so the switch to the home screen is instant.
        overridePendingTransition(0, 0);
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (mAdShowing) {
            startMainActivity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Empties the splash container when the activity is destroyed.
        findViewById<LinearLayout>(R.id.splash_container).removeAllViews()
    }
}
