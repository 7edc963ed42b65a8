/*
 * Screen for a video picked for upload, which previews it and offers publishing it directly or
 * opening the editor through a general button or one of the option tiles. The picked Item arrives
 * as a parcelable extra set by launchActivity and is read once in onCreate, and every later action
 * goes through mSelectedMedia. Registering with EventBus lets onLoadEvent record a default draft's
 * id and title, and a non-blank id switches goCreate from starting with the picked media to
 * reopening that draft. onPause pauses the preview, and onDestroy unregisters from the bus and
 * releases the player.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.adapter.UploadCreateOption
import com.cytelix.piaoquanvideoplus.adapter.UploadCreateOptionsAdapter
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.widget.MediaGridInset
import com.cytelix.piaoquanvideoplus.album.matisse.internal.utils.PathUtils
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.util.dp
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftDataDao
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import kotlinx.android.synthetic.main.activity_upload_video_options.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UploadVideoOptionsActivity: BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_upload_video_options

    companion object {
        /**
         * The extra key must match the one onCreate reads back, or mSelectedMedia stays null.
         */
        fun launchActivity(context: Context, videoItem: Item) {
            Intent(context, UploadVideoOptionsActivity::class.java).apply {
                putExtra("selectedMediaItem", videoItem)
            }.also {
                context.startActivity(it)
            }
        }
    }

    /**
     * Null if the extra was missing; preview, publishing and a fresh editor start are then all
     * skipped by their null checks.
     */
    private var mSelectedMedia: Item? = null

    /**
     * Set only by onLoadEvent; while null or blank, goCreate starts from the picked media instead
     * of a draft.
     */
    private var mDraftId: String? = null
    /**
     * Sent along with the draft id when reopening; it becomes empty when the event carries no
     * title.
     */
    private var mDraftTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must stay paired with the unregister in onDestroy, since the bus otherwise keeps a
        // reference to this activity after it closes.
        EventBus.getDefault().register(this)

        mSelectedMedia = intent.getParcelableExtra("selectedMediaItem")

        // Runs after mSelectedMedia is assigned, because prepareVideo does nothing while it is
        // null.
        prepareVideo()

        upload_options_create_list.setHasFixedSize(true)
        // Each UploadCreateOption constant becomes one tile, in declaration order.
        val optionsAdapter = UploadCreateOptionsAdapter(R.layout.layout_item_upload_create_options, UploadCreateOption.values().toMutableList())
        upload_options_create_list.layoutManager = GridLayoutManager(this, 2)
        // The span count given here matches the two columns of the layout manager, with 10dp of
        // spacing between tiles.
        upload_options_create_list.addItemDecoration(MediaGridInset(2, 10.dp, false))
        upload_options_create_list.adapter = optionsAdapter
        // Each tile first reports its own click, then opens the editor with its own openType and
        // Entrance; any other option does nothing.
        optionsAdapter.setOnItemClickListener { adapter, view, position ->
            when(optionsAdapter.getItem(position)) {
                UploadCreateOption.AddVideo -> {
                    bizTypeAndObjectTypeReport("communityApp-upload2Compose", BizTypeAndObjectType("communityApp_clickButton_upload2Compose_addCompose", "buttonClick"))
                    goCreate(7, VideoPublishParams.Entrance.Upload2ComposeAddMedia)
                }
                UploadCreateOption.AddMusic -> {
                    bizTypeAndObjectTypeReport("communityApp-upload2Compose", BizTypeAndObjectType("communityApp_clickButton_upload2Compose_addMusic", "buttonClick"))
                    goCreate(4, VideoPublishParams.Entrance.Upload2ComposeAddMusic)
                }
                UploadCreateOption.AddVoice -> {
                    bizTypeAndObjectTypeReport("communityApp-upload2Compose", BizTypeAndObjectType("communityApp_clickButton_upload2Compose_addVoice", "buttonClick"))
                    goCreate(6, VideoPublishParams.Entrance.Upload2ComposeAddVoice)
                }
                UploadCreateOption.AddSubtitle -> {
                    bizTypeAndObjectTypeReport("communityApp-upload2Compose", BizTypeAndObjectType("communityApp_clickButton_upload2Compose_addText", "buttonClick"))
                    goCreate(5, VideoPublishParams.Entrance.Upload2ComposeAddSubtitle)
                }
                else -> {

                }
            }
        }
    }

    private fun prepareVideo() {
        mSelectedMedia?.run {
            // The content uri is resolved to a filesystem path and prefixed with file:/ before
            // being handed to the player.
            val finalUrl = "file:/" + PathUtils.getPath(this@UploadVideoOptionsActivity, this.uri)
            // Touch gestures, caching while playing and auto-rotation are turned off, and playback
            // begins as soon as the player is prepared.
            GSYVideoOptionBuilder()
                .setUrl(finalUrl)
                .setIsTouchWiget(false)
                .setIsTouchWigetFull(false)
                .setCacheWithPlay(false)
                .setRotateViewAuto(false)
                .setStartAfterPrepared(true)
                .build(upload_options_player)
            // The cover image and the shown duration both come from the picked Item.
            upload_options_player.setCover(this.contentUri)
            upload_options_player.setVideoDuration(this.duration)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reported on every resume, so coming back from the editor or the publish screen counts as
        // another window view.
        bizTypeAndObjectTypeReport("communityApp-upload2Compose", BizTypeAndObjectType("communityApp_viewWindow_upload2Compose", "windowView"))
    }

    /**
     * Dispatches on the view id; ids other than the two buttons are ignored.
     */
    fun onClick(view: View) {
        when(view.id) {
            R.id.upload_video_go_create -> {
                bizTypeAndObjectTypeReport("communityApp-upload2Compose", BizTypeAndObjectType("communityApp_clickButton_upload2Compose_processingVideo", "buttonClick"))
                goCreate(0, VideoPublishParams.Entrance.Upload2Compose)
            }
            R.id.upload_video_go_publish -> {
                bizTypeAndObjectTypeReport("communityApp-upload2Compose", BizTypeAndObjectType("communityApp_clickButton_upload2Compose_publish", "buttonClick"))
                // Publishing bypasses the editor and hands the picked Item straight to
                // VideoPublishActivity with the Upload entrance.
                mSelectedMedia?.run {
                    VideoPublishActivity.launchActivityForUpload(this@UploadVideoOptionsActivity, this, VideoPublishParams(VideoPublishParams.Entrance.Upload))
                }
            }
        }
    }

    // Without a loaded draft, start from the picked media; otherwise reopen that draft
    private fun goCreate(openType: Int, entrance: VideoPublishParams.Entrance) {
        // A blank id counts the same as null, so an event carrying an empty draft id still leads
        // to a fresh start.
        if (mDraftId.isNullOrBlank()) {
            mSelectedMedia?.run {
                VideoCreateActivity.launchActivityFromUpload(
                    this@UploadVideoOptionsActivity,
                    VideoPublishParams(entrance),
                    this,
                    openType = openType
                )
            }
        } else {
            // A draft missing from the local cache yields null, and the launch then falls back to
            // versionCode 0.
            val draft = DraftDataDao.DraftLocalCacheImp.queryDraftByMessageId(mDraftId)

            // The !! cannot fail here, because this branch is reached only when mDraftId is
            // non-blank.
            VideoCreateActivity.launchActivity(this@UploadVideoOptionsActivity, mDraftId!!, draft?.versionCode ?: 0, false, mDraftTitle, openType = openType, params = VideoPublishParams(entrance))
        }
    }

    /**
     * With no threadMode given, EventBus calls this on whichever thread posted the event.
     */
    @Subscribe
    fun onLoadEvent(event: ExDraftData){
        when(event.type){
            DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT -> {
                // A null draftId keeps any earlier id, while the title below is overwritten
                // regardless.
                event.draftId?.apply {
                    Log.e(TAG, "save ret , draftId = $this")
                    mDraftId = this
                }
                mDraftTitle = event.title ?: ""
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        upload_options_player.release()
    }

    override fun onPause() {
        super.onPause()
        // Pausing here stops the preview while another screen, such as the editor, covers this
        // one.
        upload_options_player.onVideoPause()
    }
}
