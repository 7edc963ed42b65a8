/*
 * Drives a paged list of beat-sync music: it loads second-level tags and pages of music through
 * the model, shows the tags as a flow-layout header whose clicks reload the list, plays the tapped
 * item from its suggested start, and opens CardPointActivity when a row's select_next view is
 * clicked. Shared state ties the pieces together: mPageNum advances on every successful page,
 * mCurPlayItemIndex marks the playing row, and the start/end window is read by mHandler as player
 * messages arrive. initData calls requestData for the current tag, and the tag callback both
 * requests page 1 and installs the header. Playback is stopped through checkPlayStatusStop or
 * stopAll before any tag switch, preview or teardown.
 */
package com.cytelix.piaoquanvideoplus.videocreate.mvp.p

import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.Music
import com.cytelix.piaoquanvideoplus.bean.MusicPointListEntityItem
import com.cytelix.piaoquanvideoplus.bean.RtythmMusicData
import com.cytelix.piaoquanvideoplus.bean.Tag
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.musicvideoplus.report.logReport
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter
import com.cytelix.piaoquanvideoplus.videocreate.activity.CardPointActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.AudioMarkContentAdapter
import com.cytelix.piaoquanvideoplus.videocreate.adapter.MarkAdapter
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.BasePersenter
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.Status
import com.cytelix.piaoquanvideoplus.videocreate.mvp.v.IAudioMarkContentContract
import com.cytelix.piaoquanvideoplus.videocreate.voice.AudioPlayer
import com.cytelix.piaoquanvideoplus.view.flowlayout.GoogleFlowLayout
import org.json.JSONObject

open class AudioMarkContentPersenter(model: IAudioMarkContentContract.Model,view: IAudioMarkContentContract.View):BasePersenter<IAudioMarkContentContract.Model,IAudioMarkContentContract.View,IBaseModelEntity>(model,view) {

    /**
     * Created with null data; rows arrive later through addData in listRhythmMusic.
     */
    override fun getAdapter(): BaseMultiItemExpandAdapter<IBaseModelEntity, BaseViewHolder> = AudioMarkContentAdapter(null)

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * stopAll runs first so the player is torn down and the playing index reset before the list is
     * emptied; the two logs show the size before and after.
     */
    override fun onDestory() {
        stopAll()
        LogUtils.d(TAG,"onDestory: mAdapter size="+mAdapter?.data?.size)
        mAdapter?.setNewInstance(null)
        LogUtils.d(TAG,"onDestory: mAdapter size="+mAdapter?.data?.size)
        super.onDestory()
    }

    override fun initView() {
        super.initView()

        mRootView?.let {
            initRecyclerView(it.viewContext,it.recyclerView,
                LinearLayoutManager(it.viewContext,LinearLayoutManager.VERTICAL,false))
            addLoadMoreListener()
        }

        addAdapterClickListener()
    }

    override fun initData() {
        super.initData()
        // At first load no header tag exists, so getCurTag falls back to the view's rootTag; if
        // both are null nothing is requested.
        getCurTag()?.let {
            LogUtils.d(TAG,"onResume= tagId=$it ${it.hashCode()}")
            requestData(it)
        }
    }

    private fun addAdapterClickListener() {
            mAdapter?.addChildClickViewIds(R.id.select_next)

            mAdapter?.setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.select_next -> {//优选点击
                        // Only Music and VideoChooseMusicBean rows open a preview; any other row
                        // type is ignored.
                        val item = mAdapter?.data?.get(position)
                        when(item){
                            is Music -> toPreview(item)
                            is VideoChooseMusicBean -> toPreview(item)
                            else -> {}
                        }
                    }
                }
            }

    }

    /**
     * Clears select and sets IDLE on every row, then calls playMusic with false, which only tears
     * the player down, and forgets the playing row.
     */
    fun stopAll() {
        mAdapter?.data?.forEach {
            it.itemStatus.select = false
            it.itemStatus.status = Status.IDLE
        }
        mAdapter?.notifyDataSetChanged()
        playMusic(false, null)
        mCurPlayItemIndex = -1
    }

    private fun toPreview(item: IBaseModelEntity?) {
        val mSelectVideoMateria = mRootView?.selectVideoMateria
        // A Music is wrapped in RtythmMusicData, a VideoChooseMusicBean is used as is, and any
        // other item clears the audio material.
        mSelectVideoMateria?.audioMaterial = when(item){
            is Music -> RtythmMusicData(item)
            is VideoChooseMusicBean -> item
            else -> null
        }
        // Playback is stopped before CardPointActivity is launched.
        checkPlayStatusStop()
        mCurPlayItemIndex = -1
        LogUtils.d(TAG,"toPreview:"+mSelectVideoMateria)
        mRootView?.viewContext?.let{ CardPointActivity.launchActivity(it,mSelectVideoMateria)}
        // Event 20 is reported for Music whose isHotData is false; event 34 is reported with
        // isHotMusic false for VideoChooseMusicBean and true for Music whose isHotData is not
        // false.
        if (item is Music && item.isHotData == false) {
            logReport(20, 0, JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId)).toString())
        } else if (item is VideoChooseMusicBean) {
            logReport(34, 0, JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId, "isHotMusic" to false)).toString())
        } else if (item is Music && item.isHotData != false) {
            logReport(34, 0, JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId, "isHotMusic" to true)).toString())
        }
    }
    //二级标签
    private fun listRhythmMusicTag(parentTagId:Long,callback:(List<Tag>)->Unit){
        // Errors are only logged; the callback runs only on success, so a failed tag request
        // builds no header and requests no music.
        mModel?.listRhythmMusicTag(parentTagId, object : BaseResponseSubscriber<List<Tag>>() {
            override fun responseOnNext(t: List<Tag>) {
                LogUtils.d(TAG, t.toString())
                callback(t)
            }
            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                LogUtils.d(TAG,"responseOnError=$message")
            }
            override fun requestComplete() {
                super.requestComplete()
                LogUtils.d(TAG,"requestComplete")
            }
        })
    }

    protected var mPageNum = 1
    protected var mPageSize = 20
    /**
     * Each successful page is stamped with isHotData, appended to the list and advances mPageNum,
     * so the next onLoadMore asks for the following page; on error mPageNum stays, so the same
     * page is asked for again.
     */
    protected fun listRhythmMusic(tagId:Long,pageNum:Int,pageSize:Int,parentTagId:Long,isHotData:Boolean = false,callback:(List<Music>) ->Unit){
        mModel?.listRhythmMusic(tagId,pageNum,pageSize,parentTagId,
            object : BaseResponseSubscriber<List<Music>>() {
                override fun responseOnNext(t: List<Music>) {
                    t.forEach {
                        it.isHotData = isHotData
                    }
                    mAdapter?.addData(t)
                    mPageNum ++
                    callback(t)
                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    mRootView?.onResponseError(Throwable(message))
                }

                override fun requestComplete() {
                    super.requestComplete()
                    // Ends the view's load-more state for this request.
                    mRootView?.onLoadMoreComplete()
                }
            })
    }

    private var mMarkAdapter:MarkAdapter<Tag>? = null
    fun addMarkView(tags:ArrayList<Tag>?,googleFlowLayout: GoogleFlowLayout){
        // Null or empty tags build no header.
        if (tags.isNullOrEmpty()) return

        // The first tag is marked selected before the "全部" check; when it is that synthetic tag it
        // is then removed, so the selection mark leaves with it, while a list not starting with
        // "全部" keeps its first tag selected.
        tags[0].itemStatus.select = true
        LogUtils.d(TAG,"addMarkView tag[0]=${tags[0]}")
        if(tags[0].tagName == "全部"){
            tags.removeAt(0)
        }
            //创建并设置Adapter
        googleFlowLayout.run {
            visibility = View.VISIBLE
            mMarkAdapter = MarkAdapter(null)
            adapter = mMarkAdapter
            mMarkAdapter?.setNewInstance(tags)
            mMarkAdapter?.setOnItemClickListener { _, _, position ->
                mPageNum = 1

                mMarkAdapter?.data?.get(position)?.let {
                    logReport(21,0,JSONObject(mapOf("categoryTagName" to it.tagName, "categoryTagId" to it.tagId)).toString())
                }
                // Clicking the selected tag deselects it and reloads through onLoadMore, where
                // getCurTag falls back to rootTag when no tag is selected.
                if (isCurTagSelect(position)) {
                    //取消选中状态，并清空数据
                    setCurTagSelectStatus(position)
                    clearAdapterData()
                    stopAll()
                    onLoadMore()
                } else {
                    //更新为当前选中状态
                    (mMarkAdapter as BaseQuickAdapter<IBaseModelEntity, BaseViewHolder>).updateAdapterSelectStatus(position)
                    clearAdapterData()
                    stopAll()
                    listRhythmMusic(
                        tags[position].tagId,
                        mPageNum,
                        mPageSize,
                        tags[position].parentTagId,
                        false) {}
                }
            }
        }
    }
    private fun isCurTagSelect(pos:Int):Boolean{
        // A null adapter or missing item counts as not selected.
        return mMarkAdapter?.data?.get(pos)?.itemStatus?.select == true
    }
    private fun setCurTagSelectStatus(pos: Int){
        mMarkAdapter?.data?.get(pos)?.itemStatus?.select = false
        mMarkAdapter?.data?.get(pos)?.itemStatus?.status = Status.IDLE
        mMarkAdapter?.notifyItemChanged(pos)
    }

    /**
     * Builds a new GoogleFlowLayout and sets it as the list header; each call also replaces
     * mMarkAdapter.
     */
    fun addMarkView(tags:ArrayList<Tag>?){
        if (tags.isNullOrEmpty()) return
        GoogleFlowLayout(mRootView?.viewContext).let {
            addMarkView(tags,it)
            mAdapter?.setHeaderView(it)
        }
    }
    /**
     * A selected header tag wins over rootTag, so load-more follows the user's tag choice.
     */
    private fun getCurTag():Tag?{
        var curTag:Tag? = getSelectMarkTag()
        if (curTag == null) {
            curTag = mRootView?.rootTag
        }
        return curTag
    }
    private fun getSelectMarkTag():Tag?{
        return mMarkAdapter?.data?.firstOrNull {
            it.itemStatus.select
        }
    }
    /**
     * Makes the end-of-window stop in mHandler fire once per playback; playMusic resets it
     * whenever it tears a player down.
     */
    protected var isStop = false
    /**
     * Position of the playing row in mAdapter, or -1 when nothing plays.
     */
    private var mCurPlayItemIndex = -1
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Any playing row is stopped first; tapping the same row again leaves it stopped, while a
        // different row becomes selected and starts playing.
        checkPlayStatusStop()
        if (mCurPlayItemIndex == position){
            mCurPlayItemIndex = -1
        }else {
            mCurPlayItemIndex = position
            (adapter as BaseQuickAdapter<IBaseModelEntity, BaseViewHolder>).updateAdapterSelectStatus(position)
            playMusic(true, adapter.data[position])
        }
    }

    /**
     * Acts on the first row found PLAYING or PREPARE: marks it STOP, unselects it, refreshes the
     * list and tears the player down, then returns true; later rows are not checked, and false
     * means nothing was playing.
     */
    fun checkPlayStatusStop():Boolean {
        mAdapter?.data?.forEach {
            if((it.itemStatus?.status== Status.PLAYING)
                ||(it.itemStatus?.status== Status.PREPARE)){
                it.itemStatus.status = Status.STOP
                it.itemStatus.select = false
                mAdapter?.notifyDataSetChanged()
                playMusic(false,it)
                return true
            }
        }
        return false
    }

    override fun onLoadMore() {
        super.onLoadMore()
        getCurTag()?.let {
            listRhythmMusic(
                it.tagId,
                mPageNum,
                mPageSize,
                it.parentTagId,
                false
            ) {}
        }
    }

    private var mSuggestRhythmStart:Long = 0L
    private var mSuggestRhythmEnd:Long = 0L
    private var mAudioPlayer:AudioPlayer? = null

    /**
     * An existing player is stopped and dropped first, so one AudioPlayer at most is alive; with
     * play false the method ends there.
     */
    private fun playMusic(play: Boolean, item: IBaseModelEntity?) {
        if(mAudioPlayer != null){
            mSuggestRhythmStart = 0
            mSuggestRhythmEnd = 0
            mAudioPlayer?.stop()
            mAudioPlayer = null
            isStop = false
        }
        if (!play)return
        var url = ""
        var start: Long = 0
        var end: Long = 0
        when(item){
            is Music -> {
                start =  item.suggestRhythmStart
                // A zero suggested end means no limit: suggestRhythmEnd 0 gives Long.MAX_VALUE, so
                // the progress check never stops it; a VideoChooseMusicBean always plays from 0
                // with no limit.
                end = if(item.suggestRhythmEnd == 0L) Long.MAX_VALUE else item.suggestRhythmEnd
                url = item.musicPath?:""
            }
            is VideoChooseMusicBean ->{
                url = item.musicPath?:""
                end = Long.MAX_VALUE
            }
            else -> {}
        }
        // A fresh player is built with mHandler, and the window is stored before playUrl so the
        // handler's messages see the new values.
        mAudioPlayer = AudioPlayer(mRootView?.viewContext,mHandler)
        mSuggestRhythmStart = start
        mSuggestRhythmEnd = end
        mAudioPlayer?.playUrl(url)
        LogUtils.d(TAG,"卡点播放：mSuggestRhythmStart:$mSuggestRhythmStart mSuggestRhythmEnd:$mSuggestRhythmEnd url:$url")
    }

    /**
     * On success of the tag request, page 1 of this tag's music is requested, and when that page
     * arrives the view gets the tag list wrapped in MusicPointListEntityItem.
     */
    fun requestData(tag:Tag){
        //请求二级标签
        listRhythmMusicTag(tag.tagId) { t ->
            val parentTagId = tag.tagId
            val musicPointListEntityItem = MusicPointListEntityItem(t)
            //根据二级标签，请求音乐数据
            listRhythmMusic(tag.tagId, 1, mPageSize, tag.parentTagId,false) {
                LogUtils.d(TAG,"requestData-${tag.tagName}")
                mRootView?.onResponseData(musicPointListEntityItem)
            }
            //默认选全部标签
            val allTag = Tag("全部")
            allTag.parentTagId= parentTagId
            // The header is built right after the music request is sent, without waiting for it;
            // the "全部" tag put at index 0 is dropped again inside addMarkView.
            addMarkView(t.toCollection(arrayListOf<Tag>().apply { add(0, allTag) }))
        }
    }

    /**
     * Reacts to messages from AudioPlayer: what 2 seeks to the suggested start, what 3 carries the
     * play position in arg1.
     */
    private val mHandler = object :Handler(){
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when(msg?.what){
                //开始播放
                2->{
                    Log.e(TAG,msg?.what.toString())
                    (mSuggestRhythmStart/1000).run {
                        if(this >0){
                            mAudioPlayer?.seekTo(this.toInt())
                        }
                    }
                }
                //播放进度更新
                3 ->{
                    val curPos = msg?.arg1?:0
                    // The first position above 0 for a valid playing row still in PREPARE switches
                    // it to PLAYING and refreshes that row.
                    if (mCurPlayItemIndex >= 0 && curPos > 0 && mAdapter?.data?.size?:0 > mCurPlayItemIndex ){
                        val playingItem = mAdapter?.data?.get(mCurPlayItemIndex) as IBaseModelEntity
                        if (playingItem.itemStatus.status == Status.PREPARE) {
                            playingItem.itemStatus.status = Status.PLAYING
                            mAdapter?.notifyItemChanged(mCurPlayItemIndex)
                        }
                    }
                    // arg1 is compared with end/1000: with end 30000, position 31 stops playback
                    // and 30 does not; isStop keeps this to one run, and with end Long.MAX_VALUE
                    // it never fires.
                    if (curPos  > mSuggestRhythmEnd/1000 && !isStop){
                        isStop = true
                        checkPlayStatusStop()
                        mCurPlayItemIndex = -1
                    }
                    LogUtils.d(TAG,"卡点播放进度："+curPos+" end:"+mSuggestRhythmEnd)
                }
            }
        }
    }

    /**
     * Stops whatever row is playing and forgets the index, leaving the other rows' select flags as
     * they are, unlike stopAll.
     */
    fun stopCurPlay() {
        checkPlayStatusStop()
        mCurPlayItemIndex = -1
    }

    /**
     * Full reset: playback stopped, list emptied and paging back at page 1.
     */
    fun release() {
        stopAll()
        clearAdapterData()
        mPageNum = 1
    }

}
