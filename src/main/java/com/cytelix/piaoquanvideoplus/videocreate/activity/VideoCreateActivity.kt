/*
 * Holds the creation as mCreateParts. draftData exposes it to DraftControl, and onPause saves it
 * whenever any part has media or text. A session can start from a picked album item.
 * Alternatively, a draftId posts LOAD_DEFAULT_DRAFT, sends a DOWNLOAD message toward
 * DraftHandleService, and then waits on the EventBus for a DraftPreviewData. That event replaces
 * the music and parts through recoverSentence. Background music comes back from
 * ChooseBgMusicActivity via OpenChooseMusicResultListener and plays in a looping MediaPlayer.
 * previewAll runs every part's videos through one player, one after another.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.Matisse
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.album.matisse.internal.loader.loadAlbumItems
import com.cytelix.piaoquanvideoplus.album.matisse.launchAlbumForMedia
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.player.UploadOptionsVideoPlayer
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.DownloadType
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftPreviewData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftControl
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.ExData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent
import com.cytelix.piaoquanvideoplus.videocreate.view.TimerTextView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import kotlin.jvm.internal.Ref

/**
 * The editor's entry: the creation's parts (a picked video is the first), its background music,
 * the first part's text, and a preview of all parts. openType 4 opens the music list at once, 5
 * focuses the text, 7 opens the album for media to add as a new part.
 */
class VideoCreateActivity : BaseActivity(), DraftControl.IDraftData {

    companion object {
        /**
         * Request codes that tell onActivityResult which screen answered.
         */
        private const val REQUEST_BG_MUSIC = 201
        private const val REQUEST_ADD_MEDIA = 202

        /**
         * With the defaults this opens a blank editor for the ComposeVideo entrance; a non-empty
         * draftId reopens that draft instead.
         */
        fun launchActivity(
            context: Context, draftId: String = "", versionCode: Int = 0, isCopy: Boolean = false, title: String = "",
            from: Int = 0, openType: Int = 0,
            params: VideoPublishParams = VideoPublishParams(VideoPublishParams.Entrance.ComposeVideo)
        ) {
            context.startActivity(Intent(context, VideoCreateActivity::class.java)
                .putExtra("draftId", draftId).putExtra("versionCode", versionCode).putExtra("isCopy", isCopy)
                .putExtra("title", title).putExtra("from", from).putExtra("openType", openType)
                .putExtra("videoPublishParams", params))
        }

        /**
         * Starts with the picked album item as part one and no draftId. onCreate therefore treats
         * this as a new creation and saves a draft at once, since it has content.
         */
        fun launchActivityFromUpload(context: Context, params: VideoPublishParams, item: Item, openType: Int = 0) {
            context.startActivity(Intent(context, VideoCreateActivity::class.java)
                .putExtra("selectedMediaItem", item).putExtra("openType", openType)
                .putExtra("videoPublishParams", params))
        }
    }

    /**
     * Set by a restored draft, or by the music chooser's result through the listener; initBgmData
     * reads its musicPath.
     */
    var mBgMusicBean: BgMusicBean? = null
    val mCreateParts = mutableListOf<CreatePart>()
    /**
     * Only one player exists at a time, because initBgmData releases the old one before making the
     * next.
     */
    private var bgmPlayer: MediaPlayer? = null
    /**
     * An index into the flattened list of all parts' videos; playNextPart reads it and then
     * advances it.
     */
    private var previewIndex = 0
    private var mDraftControl: DraftControl<DispatchDraftHandleMessage>? = null
    /**
     * Stays empty for a new creation; onDraftPreview drops any preview whose messageId differs
     * from it.
     */
    private var mDraftId = ""

    /** The draft DraftControl saves: the editor's parts (type 2). */
    override val draftData: DraftData
        get() = DraftData(2, ExData(ArrayList<MultiItemEntity>(mCreateParts), null, null, null))

    override fun getLayoutId() = R.layout.activity_video_create

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The upload entrance's picked media becomes part one before anything is shown.
        intent.getParcelableExtra<Item>("selectedMediaItem")?.let {
            mCreateParts.add(CreatePart(mutableListOf(AlbumMediaItem.fromItem(it))))
        }
        // Shows the parts before any draft arrives; a reopened draft starts empty until its
        // preview comes in.
        refreshParts()
        // Registered before the draft requests below, so a DraftPreviewData posted in reply is
        // received.
        EventBus.getDefault().register(this)
        // DraftControl gets this activity as its IDraftData, which makes draftData its source.
        mDraftControl = DraftControl(this)
        mDraftId = intent.getStringExtra("draftId") ?: ""
        if (mDraftId.isNotEmpty()) {
            // Reopens a saved draft: later saves go to it, and its content is fetched.
            val draft = ExDraftData(title = intent.getStringExtra("title"), draftId = mDraftId).apply {
                versionCode = intent.getIntExtra("versionCode", 0)
            }
            // Tells draft handling which draft is now the current one, with the same title and
            // version code as the DOWNLOAD request.
            EventBus.getDefault().post(ExDraftData(DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT, title = draft.title, draftId = mDraftId)
                .apply { versionCode = draft.versionCode })
            sendDraftToService(DispatchDraftHandleMessage(DraftHandleService.HandleType.DOWNLOAD, draft))
        } else if (hasContents()) {
            // A new creation that already has content (an album pick) is saved right away; an
            // empty one waits until it has content at a pause.
            uploadDraftInfo()
        }
        findViewById<View>(R.id.create_bgm_container).setOnClickListener { openChooseMusic() }
        findViewById<TextView>(R.id.button_preview_all).setOnClickListener { previewAll() }
        val openType = intent.getIntExtra("openType", 0)
        // The text box is always wired up; openType 5 also focuses it.
        editPartText(openType == 5)
        // Any other openType opens nothing more.
        when (openType) {
            4 -> openChooseMusic()
            7 -> launchAlbumForMedia(this, REQUEST_ADD_MEDIA)
        }
    }

    private fun openChooseMusic() {
        startActivityForResult(Intent(this, ChooseBgMusicActivity::class.java), REQUEST_BG_MUSIC)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The music result goes to OpenChooseMusicResultListener whatever the result code; the
        // media result is used only on RESULT_OK.
        if (requestCode == REQUEST_BG_MUSIC) OpenChooseMusicResultListener(this).onActivityResult(requestCode, resultCode, data)
        // Only the first picked uri is used.
        if (requestCode == REQUEST_ADD_MEDIA && resultCode == RESULT_OK) addMedia(Matisse.obtainResult(data).firstOrNull())
    }

    /** The media picked in the album becomes a new part. */
    private fun addMedia(uri: Uri?) {
        // The uri is matched against a fresh album query. A uri not found there adds no part.
        val item = loadAlbumItems(this, images = true, videos = true).firstOrNull { it.contentUri == uri } ?: return
        mCreateParts.add(CreatePart(mutableListOf(AlbumMediaItem.fromItem(item))))
        refreshParts()
    }

    /**
     * Takes up the chosen music: shows it chosen and loads it, playing it at once when play.
     */
    fun initBgmData(play: Boolean) {
        // Only a real pick posts UPDATE_BGM. Restoring a draft passes false, so nothing is
        // re-posted and the music does not start.
        if (play) EventBus.getDefault().post(ExDraftData(DraftHandleService.HandleType.UPDATE_BGM, bgmInfo = mBgMusicBean))
        findViewById<ImageView>(R.id.iv_cover).setImageResource(R.mipmap.icon_music_selected)
        // Releases the previous player before replacing it, so switching music never leaves two
        // players.
        bgmPlayer?.release()
        // No music path leaves bgmPlayer null. A failing data source is logged and also leaves it
        // null.
        bgmPlayer = mBgMusicBean?.musicPath?.let { path ->
            runCatching {
                MediaPlayer().apply {
                    setDataSource(path)
                    isLooping = true
                    // Playback starts only once asynchronous preparation finishes, and only when
                    // play is true. Otherwise the looping player waits for previewAll.
                    setOnPreparedListener { if (play) it.start() }
                    prepareAsync()
                }
            }.onFailure { LogUtils.e(TAG, "背景音乐加载失败:$it") }.getOrNull()
        }
    }

    fun updateBgmTip(tip: String) {
        findViewById<TextView>(R.id.tv_bgm_tip).text = tip
    }

    /**
     * True once any part has media or non-blank text; no parts, or only empty ones, give false.
     */
    fun hasContents() = mCreateParts.any { !it.isEmpty }

    /**
     * The first part's text is edited in the box (focused at once when focus); each change is
     * shown at once.
     */
    private fun editPartText(focus: Boolean) {
        // Created once and handed this activity; it is invoked after every edit.
        val notify = OnTxtChangeNotifyAction(this)
        findViewById<EditText>(R.id.create_part_edit).apply {
            // With no parts yet this passes null text, leaving the box empty.
            setText(mCreateParts.firstOrNull()?.originalText)
            if (focus) requestFocus()
            // Added after setText so the initial fill does not count as an edit.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(text: Editable?) {
                    // Typing with no parts creates an empty first part to hold the text.
                    val part = mCreateParts.firstOrNull() ?: CreatePart().also { mCreateParts.add(it) }
                    part.originalText = text.toString()
                    notify()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
    }

    /** Shows the parts: each one's media and text. */
    fun refreshParts() {
        // For example, a part with a 3500 ms video and the text 你好 shows 视频 3.5秒 · 你好. A part with
        // neither media nor text shows an empty line.
        findViewById<TextView>(R.id.create_part_text).text = mCreateParts.joinToString("\n") { part ->
            val media = part.mediaItemEntities.joinToString(" ") { if (it.isVideo()) "视频 %.1f秒".format(it.duration / 1000f) else "图片" }
            listOf(media, part.originalText).filter { it.isNotBlank() }.joinToString(" · ")
        }
    }

    /**
     * Plays the parts' videos one after another, with the music.
     */
    fun previewAll() {
        // Each call starts over from the first video, but the music carries on from its current
        // position rather than restarting.
        previewIndex = 0
        bgmPlayer?.start()
        playNextPart()
    }

    private fun playNextPart() {
        // The list is rebuilt at every step, so parts added mid-preview are included; images are
        // skipped.
        val videos = mCreateParts.flatMap { it.mediaItemEntities }.filter { it.isVideo() }
        // Past the last video the chain stops, while the looping music keeps playing.
        val media = videos.getOrNull(previewIndex++) ?: return
        val player = findViewById<UploadOptionsVideoPlayer>(R.id.create_preview_player)
        player.visibility = View.VISIBLE
        // The file: prefix turns the local path into a URL for the player.
        GSYVideoOptionBuilder().setUrl("file:" + media.path).setStartAfterPrepared(true)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                // Each finished video starts the next, chaining through the list.
                override fun onAutoComplete(url: String?, vararg objects: Any?) = playNextPart()
            }).build(player)
        player.startPlayLogic()
    }

    /**
     * Splits the restored parts' texts into sentences, one part after another from index; then
     * shows them.
     */
    fun recoverSentence(createParts: List<CreatePart>, index: Int, type: DownloadType) {
        // Once every part is split, the restored parts replace the editor's parts in one step.
        if (index >= createParts.size) {
            mCreateParts.clear()
            mCreateParts.addAll(createParts)
            // This setText does fire the watcher, which writes the same text back into the first
            // part and invokes the notify action.
            mCreateParts.firstOrNull()?.let { findViewById<EditText>(R.id.create_part_edit).setText(it.originalText) }
            refreshParts()
            return
        }
        val part = createParts[index]
        // Splits after each sentence mark (。！？!?；;) or newline, keeping the mark. For example,
        // 你好。再见！ gives 你好。 and 再见！, and empty pieces are dropped.
        part.sentenceTexts = part.originalText.split(Regex("(?<=[。！？!?；;\\n])")).map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // The index is put in a mutable IntRef so RecoverSentenceLambda can change the value it
        // was given.
        val nextIndex = Ref.IntRef().apply { element = index }
        RecoverSentenceLambda(part, this, createParts, nextIndex, type).invoke()
    }

    /** The saved draft opened: its music and parts take the editor's place. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDraftPreview(data: DraftPreviewData) {
        // Previews for any other draft id are dropped.
        if (data.messageId != mDraftId) return
        // An error only shows a toast and leaves the editor as it is.
        if (data.type == DownloadType.ERROR) return ToastUtil.showToast("视频想法加载失败")
        // A draft without music keeps whatever music is already chosen.
        data.bgmInfo?.let {
            mBgMusicBean = it
            EventBus.getDefault().post(ExDraftData(DraftHandleService.HandleType.LOAD_DEFAULT_BGM, bgmInfo = it))
            // Restored music is loaded without playing and without an UPDATE_BGM post.
            initBgmData(false)
            // Falls back to the add-music text when the name is null.
            updateBgmTip(it.musicName ?: "添加音乐")
        }
        // A draft with no parts ends with an empty editor, because recoverSentence clears
        // mCreateParts before adding none.
        recoverSentence(data.createParts ?: emptyList(), 0, data.type)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadEvent(event: UploadEvent) {
        // Forwards every upload event to the timer text.
        findViewById<TimerTextView>(R.id.create_timer_text).onTips(event)
    }

    override fun onPause() {
        super.onPause()
        // Saves on every pause so the draft stays current when the user leaves; empty creations
        // are not saved.
        if (hasContents()) uploadDraftInfo()
        // Pauses only a player that is playing, leaving an unprepared or stopped one alone.
        bgmPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered here so no further bus events reach this activity; the music player is
        // released last.
        EventBus.getDefault().unregister(this)
        mDraftControl?.unregisterAdapterDataObserver()
        bgmPlayer?.release()
    }
}
