/*
 * Bottom popup that offers ways to start a video: composing, image-and-text generation, synced
 * music, album upload, and opening drafts. The companion's show builds a new window, keeps it and
 * its XPopup handle in static fields, and attaches the close callback. onCreate reports view
 * analytics, reveals the community container or the bottom container depending on
 * AppConstants.isCommunity(), and wires every click to onClick or to inline handlers.
 * initDraftView asks for the draft count, caches it under "DraftCount" in SPUtils, and updates the
 * labels and the unread dot; the dot also depends on the "isClickDraftBtn" flag. Closing runs
 * through dismiss and doAfterDismiss, and both notify the close listener.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.cytelix.module.common.NetworkUtil
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.AppConstants
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.launchAlbumForVideoUpload
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.activity.ChooseVisualMaterialActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.MyDraftListActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.CreateCourseListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.callback.OnPopupCloseListener
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.PushItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.getDraftCount
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.pushDraftLog
import com.cytelix.piaoquanvideoplus.view.popwindow.BaseBottomPopupView
import com.cytelix.piaoquanvideoplus.view.widget.rclayout.RCRelativeLayout
import com.shuyu.gsyvideoplayer.utils.CommonUtil

class UploadOptionsWindow(context: Context) : BaseBottomPopupView(context), View.OnClickListener {
    private val mRxManager = RxManager()
    private var mCreateCourseListAdapter : CreateCourseListAdapter? = null

    companion object {
        /**
         * These hold only the most recent window from show; a second show overwrites them without
         * dismissing the earlier popup.
         */
        var dialog: BasePopupView? = null
        var uploadOptionsWindow: UploadOptionsWindow? = null
        var lastY = 0
        var offsetY = 0

        /**
         * Outside touches are set not to dismiss, so the popup closes only through its own
         * buttons, the root_view tap or dragging.
         */
        fun show(context: Context, callback: OnPopupCloseListener? = null) {
            uploadOptionsWindow = UploadOptionsWindow(context)
            uploadOptionsWindow?.setOnPopupCloseCallback(callback)
            dialog = XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(false)
                .enableDrag(true)
                .dismissOnTouchOutside(false)
                .asCustom(uploadOptionsWindow)
                .show()
        }

        /**
         * Forwards to whichever window show stored last; it does nothing when show has not been
         * called.
         */
        fun setOnPopupCloseCallback(callback: OnPopupCloseListener?){
            uploadOptionsWindow?.setOnPopupCloseCallback(callback)
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.layout_upload_options_window
    }

    override fun onCreate() {
        super.onCreate()
        // Community mode reports the window and each of its four buttons; the other mode sends a
        // single window report under its own event name.
        if(AppConstants.isCommunity()){
            bizTypeAndObjectTypeReport(BizTypeAndObjectType(objectType = "windowView"), null, "creationToolWindow")
            arrayOf(
                "syncedUpMusicButton",
                "videoIdeaButton",
                "uploadVideoButton",
                "draftBoxButton"
            ).forEach {
                bizTypeAndObjectTypeReport(BizTypeAndObjectType(it, "buttonView"), null, "creationToolWindow")
            }
        } else {
            bizTypeAndObjectTypeReport("communityApp-uploadVideo", BizTypeAndObjectType("communityApp_viewWindow_selectVideoProductionMode", objectType = "windowView"))
        }

        findViewById<ImageView>(R.id.close_window_button).setOnClickListener {
            dismiss()
            mlistener?.onClose()
        }
        // Only one of the two layouts is made visible, and it decides which of the paired button
        // ids below the user can reach.
        if(AppConstants.isCommunity()){
            val draftView = findViewById<RCRelativeLayout>(R.id.community_upload_container)
            draftView.visibility = View.VISIBLE
        } else {
            val draftView = findViewById<LinearLayout>(R.id.bottom_container)
            draftView.visibility = View.VISIBLE
        }
        // Each array pairs a community card id with its classic counterpart, and onClick handles
        // both ids of a pair in one branch.
        arrayOf(R.id.video_create_container, R.id.community_card_create).forEach {
            findViewById<LinearLayout>(it).setOnClickListener(this)
        }
        arrayOf(R.id.video_upload_container, R.id.community_card_upload).forEach {
            findViewById<LinearLayout>(it).setOnClickListener(this)
        }
        arrayOf(R.id.video_point, R.id.community_card_point).forEach {
            findViewById<LinearLayout>(it).setOnClickListener(this)
        }
        findViewById<RelativeLayout>(R.id.root_view).setOnClickListener{
            dismiss()
        }
        // Launches with from = 1, whereas the compose branch in onClick uses from = 3; there is no
        // network check here.
        findViewById<LinearLayout>(R.id.image_txt_2video).setOnClickListener{
            bizTypeAndObjectTypeReport("communityApp-uploadVideo", BizTypeAndObjectType("communityApp_clickButton_imageAndTextGenerateVideo", "buttonClick"))
            VideoCreateActivity.launchActivity(context, from = 1, params = VideoPublishParams(entrance = VideoPublishParams.Entrance.ImageTextGenerate))
        }
        // Also registers the two draft entries with onClick, so those buttons stay inert until
        // this call runs.
        initDraftView()
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.community_draft_container,
            R.id.my_create_right ->{
                // With no connection the branch returns at once, so no flag change, log or launch
                // happens.
                if(!NetworkUtil.isConnected(App.get())){
                    ToastUtil.showToast("没有网络连接")
                    return
                }
                // The flag is set only once, and only when drafts exist; for example, with
                // DraftCount 2 and the flag false it becomes true, and every later
                // updatePointStatus keeps the dot hidden.
                if (SPUtils.getInstance(Constants.SPTAG).getBoolean("isClickDraftBtn", false) == false &&
                    SPUtils.getInstance(Constants.SPTAG).getInt("DraftCount", 0) > 0) {
                    SPUtils.getInstance(Constants.SPTAG).put("isClickDraftBtn", true)
                }
                pushDraftLog(PushItem.CLICK_IN_MY_DRAFT_CRREATE_POPUP)
                // Passing 0 forces the hidden branch whatever the flag says.
                updatePointStatus(0)
                // Uses the context of the window stored by the companion's show, not this
                // instance, and passes null if show never ran.
                MyDraftListActivity.launchActivity(uploadOptionsWindow?.context, 3)
                if(AppConstants.isCommunity()){
                    bizTypeAndObjectTypeReport(BizTypeAndObjectType("draftBoxButton", "buttonClick"), null, "creationToolWindow")
                }
            }
            R.id.community_card_create,
            R.id.video_create_container -> {
                // Unlike the draft branch, going offline only shows the toast; the report and the
                // launch below still run.
                if(!NetworkUtil.isConnected(App.get())){
                    ToastUtil.showToast("没有网络连接")
                }
                if(AppConstants.isCommunity()){
                    bizTypeAndObjectTypeReport(BizTypeAndObjectType("videoIdeaButton", "buttonClick"), null, "creationToolWindow")
                } else {
                    bizTypeAndObjectTypeReport("communityApp-uploadVideo", BizTypeAndObjectType("communityApp_enterComposeToolButton", "buttonClick"))
                }
                VideoCreateActivity.launchActivity(context, from = 3, params = VideoPublishParams(entrance = VideoPublishParams.Entrance.ComposeVideo))
            }
            R.id.community_card_point,
            R.id.video_point ->{
                if(AppConstants.isCommunity()){
                    bizTypeAndObjectTypeReport(BizTypeAndObjectType("syncedUpMusicButton", "buttonClick"), null, "creationToolWindow")
                } else {
                    bizTypeAndObjectTypeReport("speed-uploadVideo", BizTypeAndObjectType("communityApp_clickButton_syncedUpMusic", "buttonClick"))
                }
                ChooseVisualMaterialActivity.launchActivity(context)
            }
            R.id.community_card_upload,
            R.id.video_upload_container -> {
                if(AppConstants.isCommunity()){
                    bizTypeAndObjectTypeReport(BizTypeAndObjectType("uploadVideoButton", "buttonClick"), null, "creationToolWindow")
                } else {
                    bizTypeAndObjectTypeReport("communityApp-uploadVideo", BizTypeAndObjectType("communityApp_enterVideoUploadButton", "buttonClick"))
                }
                // scanForActivity looks for the Activity behind the popup's context, which the
                // album launcher receives.
                launchAlbumForVideoUpload(CommonUtil.scanForActivity(context))
            }
        }
    }

    /**
     * The companion's show and its setOnPopupCloseCallback both delegate here.
     */
    fun setOnPopupCloseCallback(callback: OnPopupCloseListener?){
        this.mlistener = callback
    }

    /**
     * Called from the close button, from dismiss and from doAfterDismiss.
     */
    protected var mlistener: OnPopupCloseListener? = null

    private fun initDraftView(){

        // Shows a count of 0 until getDraftCount delivers the real value.
        findViewById<TextView>(R.id.tv_my_create).let {
            it.text = "我的制作 (${0})"
        }
        // Resource id 0 removes whatever background the layout gave this container.
        findViewById<ConstraintLayout>(R.id.my_create_right).let {
            it.setBackgroundResource(0)
        }
        arrayOf(R.id.my_create_right, R.id.community_draft_container).forEach {
            findViewById<View>(it).setOnClickListener(this)
        }

        // Each result is cached first so the draft-click check in onClick can read it. For
        // example, 3 gives "我的制作 (3)" and "我的视频想法 3", while 0 gives "我的制作 (0)" and "我的视频想法 " with
        // nothing after the space.
        getDraftCount {
            SPUtils.getInstance(Constants.SPTAG).put("DraftCount", it)
            updatePointStatus(it)
            findViewById<TextView>(R.id.tv_my_create).let { txt ->
                txt.text = "我的制作 (${it})"
            }
            findViewById<TextView>(R.id.community_draft_count_text).let { txt ->
                txt.text = "我的视频想法 ${if(it > 0) it else ""}"
            }
        }
    }

    private fun updatePointStatus(count: Int){
        // The dot and its description appear only when drafts exist and the draft button has never
        // been clicked after drafts were counted; for example, count 2 with the flag false shows
        // both, and count 2 with the flag true hides both.
        if (count > 0 && !SPUtils.getInstance(Constants.SPTAG).getBoolean("isClickDraftBtn", false)) {
            findViewById<TextView>(R.id.tv_my_create_des).let{
                it.visibility = View.VISIBLE
            }
            findViewById<View>(R.id.read_point).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_my_create_des).let{
                it.visibility = View.GONE
            }
            findViewById<View>(R.id.read_point).visibility = View.GONE
        }
    }


    /**
     * After notifying the listener it clears mRxManager, the only place the manager is touched.
     */
    override fun dismiss() {
        super.dismiss()
        mlistener?.onClose()
        mRxManager.clear()
    }

    /**
     * The listener is notified here as well as in dismiss.
     */
    override fun doAfterDismiss() {
        super.doAfterDismiss()
        mlistener?.onClose()
    }

    /**
     * The popup may grow up to the full screen height reported by App.
     */
    override fun getMaxHeight(): Int {
        return App.get().screenHeight


    }

}
