/*
 * Turns the editor's current draft into DispatchDraftHandleMessage objects and hands them to
 * registered observers, starting with a DraftChangeObserverImp added at construction. Requests
 * arrive as ExDraftData events over EventBus. onEvent merges each event into the shared
 * mExDraftData: some event types only store state, while others build a message through
 * getDraftData, which reads the latest edit data from the IDraftData listener. Uploads that arrive
 * before a draft id is known are retried through mHandle every 1500 ms. Callers create one
 * instance per editing session and call unregisterAdapterDataObserver when done, so the EventBus
 * registration and any pending retry are released.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.module.common.NetworkUtil
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.CardPointDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.parseList
import com.cytelix.piaoquanvideoplus.videocreate.draft.toJson
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DraftChangeObserverImp
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService.HandleType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Vector

class DraftControl<Draft : DispatchDraftHandleMessage>(lisr: IDraftData) : IObservable<Draft> {
    private var TAG = this::class.java.simpleName
    /**
     * Created lazily by initVector rather than here.
     */
    private var mObservers: Vector<IObserver<Draft>>? = null
    /**
     * Accumulates title, id, version, BGM and global info across events; every message built by
     * getDraftData is given this same object as ex.
     */
    private var mExDraftData = ExDraftData()
    private var listener: IDraftData? = null
    /**
     * Empty until a LOAD_DEFAULT_DRAFT event carrying a draftId arrives; both the retry handler
     * and onEvent test for emptiness to decide whether to wait.
     */
    private var mCurDraftId = ""
    /**
     * A Handler built with no Looper binds to the thread that constructs DraftControl, so retries
     * run there. While no id exists, each message reschedules itself: an id arriving 4 s after the
     * first retry is picked up on the third tick.
     */
    private val mHandle: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (mCurDraftId.isEmpty()) {
                LogUtils.d(TAG, "延迟处理更新消息")
                sendEmptyMessageDelayed(0, 1500)
            } else {
                LogUtils.d(TAG, "处理草稿更新消息")
                uploadDraftInfo()
            }
        }
    }
    /**
     * Set by the first UPLOAD that goes out without an id, so later id-less uploads are deferred
     * to the handler instead of being sent again.
     */
    private var isRequestDraftID = false

    init {
        setDataListener(lisr)
        DraftHandleService.startService(App.get())
        addObserver(DraftChangeObserverImp() as IObserver<Draft>)
        // Registration makes onEvent receive ExDraftData posts, and it stays registered until
        // unregisterAdapterDataObserver runs.
        EventBus.getDefault().register(this)
        isRequestDraftID = false
    }

    private fun setDataListener(lisr: IDraftData) {
        listener = lisr
    }

    /***
     * 提取草稿数据
     */
    private fun getDraftData(requestType: DraftHandleService.HandleType = DraftHandleService.HandleType.UPLOAD): DispatchDraftHandleMessage {
        //根据网络情况判断上传还是临时缓存本地
        val handType =
            if (NetworkUtil.isConnected(App.get()))
                requestType
            else DraftHandleService.HandleType.SAVE_LOCAL_CACHE
        val message = DispatchDraftHandleMessage(
            handType,
            ex = mExDraftData
        )
        LogUtils.d(TAG, "start handle draft data \n:" + listener)

        val data = ArrayList<CreatePart>()
        //读取最新草稿数据
        val listener = this.listener
        // Only ExData payloads are read; for any other payload, or a null listener, the message
        // carries just the handle type and mExDraftData.
        if (listener != null && listener.draftData?.data is ExData) {
            val exData = listener.draftData?.data as ExData
            message.ex?.fromScene = exData.fromScene
            message.ex?.copyType = exData.copyType
            message.ex?.originProjectId = exData.originProjectId
            when (listener.draftData?.type) {
                //卡点视频数据处理
                5 -> {
                    runCatching {
                        (listener.draftData?.data?.data as CardPointDraftInfo).bgmInfo.let {
                            // originType and selectVoiceType fall back to 1 when the stored value
                            // is null; if the payload is not CardPointDraftInfo, the cast throws
                            // inside runCatching and bgmInfo is left as it was.
                            message.ex?.bgmInfo = BgMusicBean(
                                musicId = it.musicId,
                                originType = it.originType ?: 1,
                                selectVoiceType = it.selectVoiceType ?: 1,
                                rhythmMusicSpeed = it.rhythmMusicSpeed
                            )
                        }
                    }
                }
                //素材编辑草稿数据处理
                2 -> {
                    kotlin.runCatching {
                        //只保留类型为1的CreatePart
                        (exData.data as ArrayList<MultiItemEntity>).forEach {
                            // Example: a list holding a CreatePart with itemType 1, one with
                            // itemType 2 and a non-CreatePart entry yields a single part; a failed
                            // cast of exData.data adds nothing, since addAll runs only after the
                            // loop.
                            if (it is CreatePart && it.itemType == 1) {
                                data.add(it)
                            }
                        }
                        message.createParts.addAll(covert(data))
                    }.onFailure {
                        it.printStackTrace()
                    }
                }
                else -> {}
            }
        }

        return message
    }

    //经Json转换复制CreatePart列表，失败时返回原列表
    private fun covert(data: List<CreatePart>): Collection<CreatePart> {
        // Round-trips through JSON so the message holds separate instances; on failure the
        // editor's own objects are returned and shared with the message.
        return try {
            parseList(toJson(data), CreatePart::class.java)
        } catch (e: Exception) {
            e.message?.let { LogUtils.e(TAG, it) }
            data
        }
    }

    @Subscribe public fun onEvent(exDraftData: ExDraftData) {
        // Captured before the branches run, so the id written back before notifying is the one
        // held when the event arrived.
        val id = mCurDraftId
        // The event type is stored first; UPDATE_BGM and UPDATE_GLOBAL_INFO then overwrite it with
        // UPLOAD, so their message is built as an upload.
        mExDraftData.type = exDraftData.type
        when (mExDraftData.type) {
            HandleType.UPDATE_BGM -> {
                mExDraftData.apply {
                    bgmInfo = exDraftData.bgmInfo
                    type = HandleType.UPLOAD
                }
            }
            HandleType.UPDATE_GLOBAL_INFO -> {
                mExDraftData.apply {
                    createGlobalInfo = exDraftData.createGlobalInfo
                    type = HandleType.UPLOAD
                }
                // Without an id, the global info is only kept in mExDraftData and goes out with a
                // later upload.
                if (mCurDraftId.isEmpty()) return
            }
            HandleType.UPLOAD -> {
                // Trace: the first id-less UPLOAD finds the flag false, sets it and sends a
                // message with an empty id; a second id-less UPLOAD schedules the handler retry
                // and returns.
                if (mCurDraftId.isEmpty() && isRequestDraftID) {
                    mHandle.sendEmptyMessageDelayed(0, 1500)
                    return
                }
                isRequestDraftID = true
            }
            HandleType.LOAD_DEFAULT_DRAFT -> exDraftData.apply { // 只更新标题和 id，不更新数据
                exDraftData.draftId?.let {
                    mCurDraftId = it
                    mExDraftData.draftId = it
                }
                // Inside apply, title and versionCode resolve to the event's own fields.
                mExDraftData.title = title
                mExDraftData.versionCode = versionCode
                LogUtils.d(TAG, "defaultDraftBean:$mExDraftData")
                return
            }
            HandleType.LOAD_DEFAULT_BGM -> exDraftData.apply { // 只更新配乐
                mExDraftData.bgmInfo = bgmInfo
                return
            }
            // Stops the pending delayed retry, otherwise it would repeat every 1500 ms forever
            // with no id; the next upload asks for an id again.
            HandleType.LOAD_DEFAULT_DRAFT_ERROR -> {
                mHandle.removeMessages(0)
                isRequestDraftID = false
                return
            }
            else -> {}
        }
        mExDraftData.draftId = id
        notifyObservers(getDraftData(mExDraftData.type!!) as Draft)
    }

    /**
     * 获取容器
     */
    override fun getObserverVector(): Vector<IObserver<Draft>> {
        return initVector()
    }

    /***
     * 初始化广播通知容器
     */
    private fun initVector(): Vector<IObserver<Draft>> {
        // Created on first request, so the observer added during init finds a container.
        if (mObservers == null) mObservers = Vector()
        return mObservers!!
    }

    fun unregisterAdapterDataObserver() {
        LogUtils.d(TAG, "unregisterAdapterDataObserver")
        deleteObservers()
        EventBus.getDefault().unregister(this)

        // Cancels the self-rescheduling retry, which would otherwise keep firing on the handler's
        // thread after teardown.
        mHandle.removeMessages(0)
    }

    /**
     * Supplies the current draft; when draftData is null, getDraftData sends no parts or BGM from
     * it.
     */
    interface IDraftData {
        val draftData: DraftData?
    }
}
