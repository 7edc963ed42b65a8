package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.player.UploadOptionsVideoPlayer
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.DownloadType
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import kotlin.jvm.internal.Ref

/**
 * The editor's entry: the creation's parts (a picked video is the first), its background music,
 * and a preview of all parts. openType 4 opens the music list at once, 5 the first part's text.
 */
class VideoCreateActivity : BaseActivity() {

    companion object {
        private const val REQUEST_BG_MUSIC = 201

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

        fun launchActivityFromUpload(context: Context, params: VideoPublishParams, item: Item, openType: Int = 0) {
            context.startActivity(Intent(context, VideoCreateActivity::class.java)
                .putExtra("selectedMediaItem", item).putExtra("openType", openType)
                .putExtra("videoPublishParams", params))
        }
    }

    var mBgMusicBean: BgMusicBean? = null
    val mCreateParts = mutableListOf<CreatePart>()
    private var bgmPlayer: MediaPlayer? = null
    private var previewIndex = 0

    override fun getLayoutId() = R.layout.activity_video_create

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getParcelableExtra<Item>("selectedMediaItem")?.let {
            mCreateParts.add(CreatePart(mutableListOf(AlbumMediaItem.fromItem(it))))
        }
        refreshParts()
        findViewById<View>(R.id.create_bgm_container).setOnClickListener { openChooseMusic() }
        findViewById<TextView>(R.id.button_preview_all).setOnClickListener { previewAll() }
        when (intent.getIntExtra("openType", 0)) {
            4 -> openChooseMusic()
            5 -> editPartText()
        }
    }

    private fun openChooseMusic() {
        startActivityForResult(Intent(this, ChooseBgMusicActivity::class.java), REQUEST_BG_MUSIC)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_BG_MUSIC) OpenChooseMusicResultListener(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Takes up the chosen music: shows it chosen and loads it, playing it at once when play.
     */
    fun initBgmData(play: Boolean) {
        findViewById<ImageView>(R.id.iv_cover).setImageResource(R.mipmap.icon_music_selected)
        bgmPlayer?.release()
        bgmPlayer = mBgMusicBean?.musicPath?.let { path ->
            runCatching {
                MediaPlayer().apply {
                    setDataSource(path)
                    isLooping = true
                    setOnPreparedListener { if (play) it.start() }
                    prepareAsync()
                }
            }.onFailure { LogUtils.e(TAG, "背景音乐加载失败:$it") }.getOrNull()
        }
    }

    fun updateBgmTip(tip: String) {
        findViewById<TextView>(R.id.tv_bgm_tip).text = tip
    }

    fun hasContents() = mCreateParts.any { !it.isEmpty }

    /**
     * Opens the first part's text for editing; each change is shown at once.
     */
    private fun editPartText() {
        val part = mCreateParts.firstOrNull() ?: CreatePart().also { mCreateParts.add(it) }
        val notify = OnTxtChangeNotifyAction(this)
        findViewById<EditText>(R.id.create_part_edit).apply {
            visibility = View.VISIBLE
            setText(part.originalText)
            requestFocus()
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(text: Editable?) {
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
        findViewById<TextView>(R.id.create_part_text).text = mCreateParts.joinToString("\n") { part ->
            val media = part.mediaItemEntities.joinToString(" ") { if (it.isVideo()) "视频 %.1f秒".format(it.duration / 1000f) else "图片" }
            listOf(media, part.originalText).filter { it.isNotBlank() }.joinToString(" · ")
        }
    }

    /**
     * Plays the parts' videos one after another, with the music.
     */
    fun previewAll() {
        previewIndex = 0
        bgmPlayer?.start()
        playNextPart()
    }

    private fun playNextPart() {
        val videos = mCreateParts.flatMap { it.mediaItemEntities }.filter { it.isVideo() }
        val media = videos.getOrNull(previewIndex++) ?: return
        val player = findViewById<UploadOptionsVideoPlayer>(R.id.create_preview_player)
        player.visibility = View.VISIBLE
        GSYVideoOptionBuilder().setUrl("file:" + media.path).setStartAfterPrepared(true)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onAutoComplete(url: String?, vararg objects: Any?) = playNextPart()
            }).build(player)
        player.startPlayLogic()
    }

    /**
     * Splits the restored parts' texts into sentences, one part after another from index; then
     * shows them.
     */
    fun recoverSentence(createParts: List<CreatePart>, index: Int, type: DownloadType) {
        if (index >= createParts.size) {
            mCreateParts.clear()
            mCreateParts.addAll(createParts)
            refreshParts()
            return
        }
        val part = createParts[index]
        part.sentenceTexts = part.originalText.split(Regex("(?<=[。！？!?；;\\n])")).map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        val nextIndex = Ref.IntRef().apply { element = index }
        RecoverSentenceLambda(part, this, createParts, nextIndex, type).invoke()
    }

    override fun onPause() {
        super.onPause()
        bgmPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        bgmPlayer?.release()
    }
}
