/*
 * Hosts the "synced-up" preview screen, where a set of chosen clips and pictures is cut to the
 * beats of one piece of music before it moves on to publishing or muxing. Setup runs in a fixed
 * chain: onCreate reads the static material model and, for a search result, first fetches the
 * rhythm music; init starts the music download on a background HandlerThread; startInit configures
 * the timeline view, whose callback starts the video preview. The video player's first frame then
 * unlocks the next button and starts MP3 playback, whose progress and loop events drive the
 * timeline and the video in turn. Rhythm speed, music start time and clip duration are shared
 * fields read by the preview, the draft payload and the next screen.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.AppConstants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.upload.VideoPublishActivity
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.Music
import com.cytelix.piaoquanvideoplus.bean.RhythmSdata
import com.cytelix.piaoquanvideoplus.bean.RtythmMusicData
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.util.JsonUtil
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.qmui.StatusBarUtil
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.BgmInfo
import com.cytelix.piaoquanvideoplus.videocreate.draft.CardPointDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftControl
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.ExData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultDraftDownloader
import com.cytelix.piaoquanvideoplus.videocreate.media.CardPointPreviewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.media.Mp3DecodePlayer
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.util.RhythmUtil
import com.cytelix.piaoquanvideoplus.videocreate.view.cardpoint.CardPointMusicTimeLineView

import kotlinx.android.synthetic.main.activity_card_point.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.io.File
import java.lang.ref.WeakReference

/**
 * Acts as listener for the timeline, the MP3 player and the preview player, and supplies the draft
 * payload through draftData.
 */
class CardPointActivity : BaseActivity(), CardPointMusicTimeLineView.MusicTimeLineListener,
    Mp3DecodePlayer.Mp3DecodePlayerListener, CardPointPreviewPlayer.OnPlayerListener, View.OnClickListener,
    DraftControl.IDraftData {

    companion object {
        /**
         * Carries the model from launchActivity to onCreate; onCreate reads it once and finishes
         * at once if it is null.
         */
        var sChooseMaterialModel: ChooseMaterialModel? = null

        fun launchActivity(context: Context, chooseMaterialModel: ChooseMaterialModel?) {
            sChooseMaterialModel = chooseMaterialModel
            context.startActivity(Intent(context, CardPointActivity::class.java))
        }
    }

    /**
     * Set only after onCreate confirms the static model is non-null, so every later use assumes
     * onCreate got past that check.
     */
    private lateinit var chooseMaterialModel: ChooseMaterialModel
    private var mDraftControl: DraftControl<DispatchDraftHandleMessage>? = null

    /**
     * Returns null while the audio is still a search result, until serachData2CardPointData
     * replaces it.
     */
    internal fun getRtythmMusicData(): RtythmMusicData? = chooseMaterialModel.audioMaterial as? RtythmMusicData
    private fun getSerachData(): VideoChooseMusicBean? = chooseMaterialModel.audioMaterial as? VideoChooseMusicBean
    /**
     * Music clip start and length chosen on the timeline; both are written only in
     * onStartTimeAndDurationUpdate and feed playback, the draft statistics and the muxer data.
     */
    private var mMp3ClipDuration = 0L
    private var mMp3DecodePlayer: Mp3DecodePlayer? = null
    private var mMp3StartTime = 0L
    /**
     * Turns true only inside the block setMuxerAvailable posts after the first preview frame;
     * until then the next button just shows a wait toast.
     */
    private var mMuxerAvailable = false
    /**
     * Guards pausePlay and resumePlay so each takes effect only once per state change.
     */
    private var mPaused = false
    /**
     * Set once the timeline has reported a start and duration; setRhythmSpeed previews only after
     * that.
     */
    private var mPrepared = false
    private var mDefaultDraftDownloader = DefaultDraftDownloader()
    private val mDownloadHandlerThread = HandlerThread("music download")
    private var mMp3Path: String = ""
    /**
     * Holds a single zero until startInit loads the beat times from the music's rhythm data.
     */
    private var mPointTimes: LongArray = LongArray(1)
    /**
     * Stays -1 until init reads the speed from the music, falling back to 1.
     */
    private var mRhythmSpeed = -1
    private var mOutputWidthHeightRatio: Float = 1f
    private var mDraftId = ""

    private var mRootPageSource = ""

    /**
     * Collects publish statistics; editStartTime is taken when the activity is constructed and
     * later gives editCostTime.
     */
    private var mVideoPublishParams: VideoPublishParams =
        VideoPublishParams(
            entrance = VideoPublishParams.Entrance.SyncedUpVideo,
            editStartTime = System.currentTimeMillis()
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model arrives only through the static field, so a direct start without
        // launchActivity ends here.
        if (sChooseMaterialModel == null) {
            ToastUtil.showToast("参数错误")
            finish()
            return
        }
        if (AppConstants.isDuoShan())
            StatusBarUtil.setStatusBarLightMode(window)

        // Registered before any draft can load, so onDraftLoaderEvent can catch the draft id;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this)

        chooseMaterialModel = sChooseMaterialModel!!

        // copyType 3 selects the Recreate page source; any other value, null included, selects the
        // plain one.
        mRootPageSource = if (chooseMaterialModel.copyType == 3) {
            "communityApp-main-syncedUpMusicRecreate"
        } else {
            "communityApp-main-syncedUpMusic"
        }
        // Collect material statistics for the publish report
        with(mVideoPublishParams) {
            // Any null material or music field throws inside runCatching, which stops filling the
            // later statistics without failing onCreate.
            runCatching {
                syncedUpVideoNumber = chooseMaterialModel.videoMaterial!!.count {
                    it.isVideo()
                }
                syncedUpImageNumber = chooseMaterialModel.videoMaterial!!.count {
                    it.isPicture()
                }
                syncedUpMusicId = getRtythmMusicData()?.rhythmMusicData?.musicId!!
                syncedUpMusicName = getRtythmMusicData()?.rhythmMusicData?.musicName!!
                // Videos add their durations and each picture adds 1000; for example, clips of
                // 3000 and 5000 plus two pictures give 8000 + 2000 = 10000.
                syncedUpOriginalMaterialDuration = (if (syncedUpVideoNumber > 0) {
                    chooseMaterialModel.videoMaterial!!.filter { it.isVideo() }.map { it.duration }.reduce { acc, l -> acc + l }
                } else {
                    0L
                }) + syncedUpImageNumber * 1000
            }
        }

        // Created before init, which calls setRhythmSpeed and so goSaveDraft.
        mDraftControl = DraftControl(this)

        // A search result lacks rhythm data, so it is fetched over the network first and init
        // waits for it; a failed fetch finishes the activity.
        val serachData = getSerachData()
        if (serachData != null) {
            serachData2CardPointData(serachData, {
                chooseMaterialModel.audioMaterial = it
                init()
            }, {
                finish()
            })
        } else {
            init()
        }

        bizTypeAndObjectTypeReport(
            "communityApp_previewSyncedUp", BizTypeAndObjectType(
                bizType = "communityApp_viewWindow_previewSyncedUp",
                objectType = "windowView",
                pageSource = mRootPageSource
            )
        )
    }

    private fun serachData2CardPointData(
        videoChooseMusicBean: VideoChooseMusicBean,
        cardPointData: (RtythmMusicData) -> Unit,
        errorListener: (String) -> Unit
    ) {
        // Tracked in mRxManager so the request goes with the activity's other subscriptions; a
        // null musicId is sent as an empty string.
        mRxManager.add(CreateService.getInstance().getRhythmMusicData(
            videoChooseMusicBean.originType,
            videoChooseMusicBean.musicId ?: ""
        ).subscribe(object : BaseResponseSubscriber<Music>() {
            override fun responseOnNext(t: Music) {
                cardPointData(RtythmMusicData(t))
            }
            override fun responseOnError(message: String) {
                super.responseOnError(message)
                errorListener(message)
            }
        }))
    }

    /**
     * Runs once the audio material is rhythm music; the download started here is what leads on to
     * startInit.
     */
    private fun init() {
        mRhythmSpeed = getRtythmMusicData()?.rhythmMusicData?.speed ?: 1
        title_music_name_text.text = getRtythmMusicData()?.rhythmMusicData?.musicName
        startDownloadMusic()
        // Forced so the current speed is highlighted and a draft is saved even though mRhythmSpeed
        // already equals it; play is false because nothing is ready yet.
        setRhythmSpeed(mRhythmSpeed, true, false)
        // Posted so player_container has been laid out and its height measured before the player
        // is sized.
        player_container.post {
            val mediaItem = chooseMaterialModel.videoMaterial!![0]
            // Output aspect comes from the first material only; a 1080x1920 item gives 0.5625.
            mOutputWidthHeightRatio = mediaItem.width * 1.0f / mediaItem.height
            card_point_video_player.adjustPlayerSize(App.get().screenWidth, player_container.height, mOutputWidthHeightRatio)
            Glide.with(this@CardPointActivity).load(chooseMaterialModel.videoMaterial?.get(0)?.uri).asBitmap().centerCrop().into(cover_image)
        }
    }

    /**
     * Speed buttons map fast, medium and slow to rhythm speeds 1, 2 and 3.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fast_container -> {
                setRhythmSpeed(1)
            }
            R.id.medium_container -> {
                setRhythmSpeed(2)
            }
            R.id.slow_container -> {
                setRhythmSpeed(3)
            }
            R.id.next_step_button -> {
                if (!mMuxerAvailable) {
                    ToastUtil.showToast("资源准备中，请稍等...")
                    return
                }
                // The draft is saved before the statistics are finished and the next screen is
                // started.
                goSaveDraft()
                // Finish the edit statistics before leaving
                with(mVideoPublishParams) {
                    // The rhythm speed and clip length are those last chosen on this screen.
                    syncedUpRhythmNumber = mRhythmSpeed
                    syncedUpVideoDuration = mMp3ClipDuration
                    editCostTime = System.currentTimeMillis() - editStartTime
                }
                val rootPageSource = if (chooseMaterialModel.copyType == 3) {
                    "communityApp-main-syncedUpMusicRecreate"
                } else {
                    "communityApp-main-syncedUpMusic"
                }
                // Community builds go straight to the publish screen, others to the muxer screen;
                // both get the same muxer data, music end time being start plus clip length.
                if (AppConstants.isCommunity()) {
                    VideoPublishActivity.launchActivityForCardPoint(
                        this,
                        mVideoPublishParams,
                        CardPointMuxerActivity.MuxerData(
                            mMp3Path,
                            mMp3StartTime,
                            mMp3StartTime + mMp3ClipDuration,
                            RhythmUtil.getAvailablePoints(mPointTimes, mRhythmSpeed, mMp3StartTime, mMp3ClipDuration),
                            chooseMaterialModel.videoMaterial!!,
                            chooseMaterialModel.fromScene,
                            CardPointMuxerActivity.DraftProject(
                                projectId = mDraftId
                            )
                        ),
                        rootPageSource
                    )
                } else {
                    // Unlike the publish route, this one also passes copyType, or -1 when it is
                    // null.
                    CardPointMuxerActivity.launchActivity(
                        this@CardPointActivity,
                        mVideoPublishParams,
                        CardPointMuxerActivity.MuxerData(
                            mMp3Path,
                            mMp3StartTime,
                            mMp3StartTime + mMp3ClipDuration,
                            RhythmUtil.getAvailablePoints(mPointTimes, mRhythmSpeed, mMp3StartTime, mMp3ClipDuration),
                            chooseMaterialModel.videoMaterial!!,
                            chooseMaterialModel.fromScene,
                            CardPointMuxerActivity.DraftProject(
                                projectId = mDraftId
                            )
                        ),
                        rootPageSource,
                        isReCreate = chooseMaterialModel.copyType ?: -1
                    )
                }
                bizTypeAndObjectTypeReport(
                    BizTypeAndObjectType(
                        bizType = "communityApp_clickButton_commit",
                        objectType = "buttonClick",
                        pageSource = mRootPageSource
                    ),
                    mapOf(
                        "musicName" to (getRtythmMusicData()?.rhythmMusicData?.musicName
                            ?: ""),
                        "musicId" to (getRtythmMusicData()?.rhythmMusicData?.musicId ?: ""),
                        "rhythmNumber" to mRhythmSpeed,
                        "duration" to mMp3ClipDuration
                    ),
                    "communityApp_previewSyncedUp"
                )
            }
            // Back is reported after onBackPressed has already run.
            R.id.preview_toolbar_back -> {
                onBackPressed()
                bizTypeAndObjectTypeReport(
                    "communityApp_previewSyncedUp", BizTypeAndObjectType(
                        bizType = "communityApp_clickButton_back",
                        objectType = "buttonClick",
                        pageSource = mRootPageSource
                    )
                )
            }
        }
    }

    private fun goSaveDraft() {
        uploadDraftInfo()
    }

    /**
     * Carries the current rhythm speed, so each draft upload records the last chosen speed.
     */
    private fun getBgminfo() = BgmInfo(
        musicId = getRtythmMusicData()?.rhythmMusicData?.musicId,
        bgmSource = getRtythmMusicData()?.rhythmMusicData?.originType,
        bgmType = 2,
        bgmRhythm = mRhythmSpeed
    )

    /**
     * force skips the report and the same-speed check; play restarts the preview with the new beat
     * points once the music is prepared.
     */
    private fun setRhythmSpeed(rhythmSpeed: Int, force: Boolean = false, play: Boolean = true) {

        // Only user choices are reported; the forced call from init is not.
        if (!force) {
            bizTypeAndObjectTypeReport(BizTypeAndObjectType(
                bizType = "communityApp_clickButton_selectRhythm",
                objectType = "buttonClick",
                pageSource = mRootPageSource
            ),
            mapOf("rhythmNumber" to rhythmSpeed),
            "communityApp_previewSyncedUp")
        }

        // Tapping the speed already chosen reports it but changes and saves nothing.
        if (mRhythmSpeed == rhythmSpeed && !force) {
            return
        }
        mRhythmSpeed = rhythmSpeed
        if (play) {
            // Before the timeline reports a clip, the preview cannot start, so only a wait toast
            // shows; the highlight and draft save below still run.
            if (mPrepared) {
                mPaused = false
                mMp3DecodePlayer?.resumePlay()
                card_point_video_player.startPlay(
                    RhythmUtil.getAvailablePoints(
                        mPointTimes,
                        mRhythmSpeed,
                        mMp3StartTime,
                        mMp3ClipDuration
                    ), chooseMaterialModel.videoMaterial!!, mMp3ClipDuration
                )
            } else {
                ToastUtil.showToast("资源正在准备中...")
            }
        }

        // Exactly one of the three speed buttons gets the selected colours and bold text.
        fast_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                if (rhythmSpeed == 1) R.color.preview_speed_background_select else R.color.preview_speed_background
            )
        )
        fast_rhythm_text.setTextColor(
            ContextCompat.getColor(
                this,
                if (rhythmSpeed == 1) R.color.preview_speed_text_select else R.color.preview_speed_text
            )
        )
        fast_rhythm_text.paint.isFakeBoldText = (rhythmSpeed == 1)

        medium_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                if (rhythmSpeed == 2) R.color.preview_speed_background_select else R.color.preview_speed_background
            )
        )
        medium_rhythm_text.setTextColor(
            ContextCompat.getColor(
                this,
                if (rhythmSpeed == 2) R.color.preview_speed_text_select else R.color.preview_speed_text
            )
        )
        medium_rhythm_text.paint.isFakeBoldText = (rhythmSpeed == 2)

        slow_container.setBackgroundColor(
            ContextCompat.getColor(
                this,
                if (rhythmSpeed == 3) R.color.preview_speed_background_select else R.color.preview_speed_background
            )
        )
        slow_rhythm_text.setTextColor(
            ContextCompat.getColor(
                this,
                if (rhythmSpeed == 3) R.color.preview_speed_text_select else R.color.preview_speed_text
            )
        )
        slow_rhythm_text.paint.isFakeBoldText = (rhythmSpeed == 3)
        // Every accepted speed change saves a draft, so the stored bgm rhythm follows the
        // selection.
        goSaveDraft()
    }

    private fun startDownloadMusic() {
        // The thread is started once here and quit in onStop when the activity is finishing.
        mDownloadHandlerThread.start()
        Handler(
            mDownloadHandlerThread.looper
        ).post(
            MusicDownloadTask(
                this@CardPointActivity
            )
        )
    }

    /**
     * Created while the activity is constructed, so posted blocks run on the main thread.
     */
    internal var mHandler = Handler()

    internal class MusicDownloadTask constructor(activity: CardPointActivity) : Runnable {
        // Held weakly so the queued download does not keep a closed activity in memory.
        private var musicRef: WeakReference<CardPointActivity> = WeakReference(activity)

        override fun run() {
            // Skips the download when the activity is already gone or closing.
            if (musicRef.get() == null
                || musicRef.get()?.isFinishing == true
                || musicRef.get()?.isDestroyed == true
            ) {
                return
            }
            // The file name is the part of the music name before the first hyphen; "Song Title -
            // Artist" gives "Song Title ", which trim and replace turn into "Song_Title". A null
            // name gives an empty string.
            val fields = musicRef.get()?.getRtythmMusicData()?.rhythmMusicData?.musicName?.split("-")
            val name = if ((fields?.size ?: 0) > 0) fields?.get(0) else ""
            musicRef.get()?.mDefaultDraftDownloader?.downloadAAC(
                null,
                name?.trim()?.replace(" ", "_"),
                MusicDownloadHelper.getMusicDownloadTarget(musicRef.get()?.getRtythmMusicData()?.rhythmMusicData?.downloadUrl),
                object : DefaultDraftDownloader.IDownloadListener {
                    override fun complete(duration: Long, downloadPath: String) {
                        // The downloader reports an AAC path, but playback and muxing expect the
                        // MP3 file, so the extension is swapped; only the path's ending changes.
                        musicRef.get()?.startInit(downloadPath.replace(Regex("aac$"), "mp3"))
                    }

                    override fun progress(total: Long, progress: Long) {
                    }

                    // A failed download ends the screen, since the preview cannot run without
                    // music.
                    override fun error(message: String?) {
                        ToastUtil.showToast("音乐文件下载失败")
                        musicRef.get()?.finish()
                    }
                }
            )
        }

    }

    /**
     * Called from the download callback with the final file path; it loads beat times, checks the
     * file and sets up the timeline, which then calls back into onStartTimeAndDurationUpdate.
     */
    internal fun startInit(musicPath: String) {
        Log.e(TAG, "startInit ... ")
        // Only the first rhythm entry's point times are used as the beat list.
        val rhythmSdataList =
            JsonUtil.getListFromJson(getRtythmMusicData()?.rhythmMusicData?.rhythmSdata, Array<RhythmSdata>::class.java)
        if (rhythmSdataList == null) {
            ToastUtil.showToast("音乐数据异常")
            finish()
            return
        }
        mPointTimes = rhythmSdataList[0].pointTimes
        mMp3Path = musicPath
        // mMp3Path is already set before this check, but a missing file finishes the activity
        // before playback uses it.
        if (!File(musicPath).exists()) {
            ToastUtil.showToast("音乐文件下载失败")
            finish()
            return
        }
        // The real length of the downloaded file, read in milliseconds, bounds the timeline rather
        // than the length the server reports.
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(musicPath)
        val musicDuration =
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
        mmr.release()
        val recommendStartTime = getRtythmMusicData()?.rhythmMusicData?.suggestRhythmStart ?: 0L
        val originalMusicDuration = (getRtythmMusicData()?.rhythmMusicData?.duration ?: 0L) / 1000
        // Uses the current rhythm speed and the suggested start and end to work out how much music
        // the materials need.
        val calculateMusicDuration = RhythmUtil.calculateMusicDuration(
            chooseMaterialModel.videoMaterial!!,
            mRhythmSpeed,
            mPointTimes,
            startTime = getRtythmMusicData()!!.rhythmMusicData!!.suggestRhythmStart,
            endTime = getRtythmMusicData()!!.rhythmMusicData!!.suggestEnd
        )
        card_point_music_view.musicTimeLineListener = this@CardPointActivity
        // The clip is capped by what remains after the suggested start; with duration 180000 and
        // start 30000 the cap is 150, so a calculated 20 stays 20.
        val suggestClipDuration = minOf(
            calculateMusicDuration,
            (getRtythmMusicData()?.rhythmMusicData?.duration!! - getRtythmMusicData()?.rhythmMusicData?.suggestRhythmStart!!) / 1000L
        )
        // The listener and this call come before the player listener, so the timeline callback can
        // start the preview.
        card_point_music_view.setMusicDuration(
            musicDuration,
            recommendStartTime / 1000,
            suggestClipDuration,
            40000L,
            10000L
        )
        card_point_video_player.onPlayerListener = this@CardPointActivity
    }

    /**
     * The styling and flag change are posted to the main thread, since the first-frame callback's
     * thread is set by the player.
     */
    private fun setMuxerAvailable() {
        if (!mMuxerAvailable) {
            mHandler.post {
                next_step_button.setBackgroundResource(R.drawable.upload_next_button)
                next_step_button.setTextColor(
                    ContextCompat.getColor(
                        this@CardPointActivity,
                        R.color.white
                    )
                )
                mMuxerAvailable = true
            }
        }
    }


    /**
     * fromEvent 1 and 2 are reported as drags of the front and back handle; other values update
     * playback without a report.
     */
    override fun onStartTimeAndDurationUpdate(
        startTime: Long,
        clipDuration: Long,
        fromEvent: Int
    ) {
        if (isFinishing || isDestroyed) {
            return
        }

        if (fromEvent == 1 || fromEvent == 2) {
            val entranceName = if (fromEvent == 1) {
                "communityApp_clickButton_dragFront"
            } else {
                "communityApp_clickButton_dragBehind"
            }
            // The front drag reports the new start, the back drag the end; start 5000 with clip
            // 20000 from event 2 reports 25000.
            val targetTime = if (fromEvent == 1) {
                startTime
            } else {
                startTime + clipDuration
            }
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType(
                    bizType = entranceName,
                    objectType = "buttonClick",
                    pageSource = mRootPageSource
                ),
                mapOf("targetTime" to targetTime),
                "communityApp_previewSyncedUp"
            )
        }

        Log.e(
            TAG, "onStartTimeAndDurationUpdate , " +
                    "recommendStartTime = ${getRtythmMusicData()?.rhythmMusicData?.suggestRhythmStart} , " +
                    "recommendEndTime = ${getRtythmMusicData()?.rhythmMusicData?.suggestRhythmEnd} , " +
                    "recommendClipDuration = ${((getRtythmMusicData()?.rhythmMusicData
                        ?.suggestRhythmEnd!! - getRtythmMusicData()?.rhythmMusicData?.suggestRhythmStart!!)) / 1000}"
        )
        Log.e(TAG, "onStartTimeAndDurationUpdate , " +
                "realStartTime = $startTime , clipDuration = $clipDuration")
        // These two fields define the music range for the preview, the MP3 player and the muxer
        // data.
        mMp3StartTime = startTime
        mMp3ClipDuration = clipDuration
        // Does nothing unless playback was paused, so a paused preview resumes when the range
        // changes.
        resumePlay()
        card_point_video_player.startPlay(
            RhythmUtil.getAvailablePoints(
                mPointTimes,
                mRhythmSpeed,
                mMp3StartTime,
                mMp3ClipDuration
            ), chooseMaterialModel.videoMaterial!!, mMp3ClipDuration
        )
        // Set after the preview starts, so setRhythmSpeed may restart playback from then on.
        mPrepared = true
    }

    /**
     * Videos count their duration and each picture counts 1500; two videos of 3000 and 5000 plus
     * one picture give 9500.
     */
    private fun getOriginMediaItemsTotalDuration(): Int {
        var duration = 0
        chooseMaterialModel.videoMaterial?.forEach {
            duration += if (it.isVideo()) {
                it.duration.toInt()
            } else {
                1500
            }
        }
        return duration
    }

    /**
     * A playing decoder only gets its range moved; otherwise a new decoder is created for the
     * current range.
     */
    private fun startPlayMusic() {
        if (mMp3DecodePlayer != null && mMp3DecodePlayer!!.isPlaying()) {
            mMp3DecodePlayer?.setStartAndEndTime(
                mMp3StartTime,
                mMp3StartTime + mMp3ClipDuration
            )
        } else {
            mMp3DecodePlayer = Mp3DecodePlayer(
                mMp3Path,
                mMp3StartTime,
                mMp3StartTime + mMp3ClipDuration
            )
            mMp3DecodePlayer?.mp3DecodePlayerListener = this
            mMp3DecodePlayer?.startPlay()
        }
    }

    /**
     * Timeline seeks go to the MP3 decoder only; the video follows through onMp3Replay.
     */
    override fun onSeekTime(seekTime: Long) {
        mMp3DecodePlayer?.seekTo(seekTime)
    }

    /**
     * Decoder progress moves the timeline's play cursor.
     */
    override fun onMp3PlayProgress(pts: Long) {
        card_point_music_view.currentPlayTime = pts
    }

    /**
     * Each time the music loops, the video preview starts over so beats stay aligned.
     */
    override fun onMp3Replay() {
        Log.e(TAG, "Mp3播放完成")
        card_point_video_player.rePlay()
    }

    /**
     * Resources are released only when the activity is closing, so a stop from going to the
     * background keeps them.
     */
    override fun onStop() {
        super.onStop()
        Log.e(TAG, "card point activity onStop , isFinishing = $isFinishing")
        if (isFinishing || isDestroyed) {
            mMp3DecodePlayer?.stopPlay()
            mDefaultDraftDownloader.cancel()
            // quitSafely lets a task already queued on the download thread finish before the
            // looper stops.
            mDownloadHandlerThread.quitSafely()
            card_point_video_player.release()
        }
    }

    /**
     * Playback is paused whenever the screen leaves the foreground and resumed by
     * onNotFirstResume.
     */
    override fun onPause() {
        super.onPause()
        pausePlay()
    }

    override fun onNotFirstResume() {
        super.onNotFirstResume()
        resumePlay()
    }

    /**
     * The mPaused guard keeps the video player and the decoder in the same state.
     */
    private fun pausePlay() {
        if (!mPaused) {
            card_point_video_player.pausePlay()
            mMp3DecodePlayer?.pausePlay()
            mPaused = true
        }
    }

    private fun resumePlay() {
        if (mPaused) {
            card_point_video_player.resumePlay()
            mMp3DecodePlayer?.resumePlay()
            mPaused = false
        }
    }

    /**
     * Tapping the player toggles between pause and resume.
     */
    override fun onContainerClicked() {
        if (mPaused) {
            resumePlay()
        } else {
            pausePlay()
        }
    }

    /**
     * The first frame shows the preview is ready, so the loading cover is removed after a 100 ms
     * delay, the next button is unlocked and the music starts.
     */
    override fun onFirstFramePrepared() {
        if (loading_container.visibility == View.VISIBLE) {
            loading_container.postDelayed({
                loading_container.visibility = View.GONE
            }, 100L)
        }
        setMuxerAvailable()
        startPlayMusic()

    }

    /**
     * Stops watching draft data changes that the draft control registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mDraftControl?.unregisterAdapterDataObserver()
    }

    @Subscribe
    fun onDraftLoaderEvent(event: ExDraftData) {
        when (event.type) {
            DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT -> {
                event.draftId?.let {
                    mDraftId = it
                    LogUtils.d(
                        TAG, "测试卡点做同款" +
                                "  mDraftId=$mDraftId"
                    )
                }
            }
            else -> {}
        }

    }

    override fun getLayoutId() = R.layout.activity_card_point

    override fun keepScreenOn() = true

    /**
     * Rebuilt on each read, so the payload always carries the current bgm info and rhythm speed
     * along with the scene, copyType and origin project id.
     */
    override val draftData: DraftData? get() {
        return DraftData(
            5,
            ExData<CardPointDraftInfo>(
                CardPointDraftInfo(
                    bgminfo = getBgminfo()
                ),
                chooseMaterialModel.fromScene,
                chooseMaterialModel.copyType,
                chooseMaterialModel.originProjectId
            )
        )
    }
}
