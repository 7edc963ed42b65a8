/*
 * Turns draft messages posted on EventBus into per-draft work queues that run in the background,
 * and keeps those queues alive while the service is stopped and started again. Each sticky
 * DispatchDraftHandleMessage passes through checkDraft: status checks and their cancel are
 * answered at once, a message whose draft has no id first gets one from remoteSaveV2, and every
 * other message is handed on. Handed-on messages are appended to one DraftDispatchHandleTask per
 * draft id, held in mCacheMapQueue and registered with ThreadUtils. onDestroy moves these tasks
 * into LinkedLruCacheManager, and the next onCreate moves them back before EventBus registration.
 */
package com.cytelix.piaoquanvideoplus.videocreate.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.text.TextUtils

import com.cytelix.module.common.NetworkUtil
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.common.DraftUploadStatusEvent
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.checkResponseAvailable
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DraftRemoteCacheImp
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LinkedLruCache
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LinkedLruCacheManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftDispatchHandleTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DraftHandleService : Service() {
    /**
     * The polling thread in checkDraft reads this flag, while event delivery writes it.
     */
    @Volatile
    private var isExitCheckDraftUploadStatus: Boolean = false
    private val TAG = this!!::class.java.simpleName
    /**
     * Keyed by draft id, with one dispatch task per draft, so messages for a draft run in the
     * order they arrive.
     */
    private var mCacheMapQueue: LinkedLruCache = LinkedLruCache(20)

    override fun onCreate() {
        super.onCreate()
        // Restoring before register matters, because registering delivers pending sticky events at
        // once; those messages can then join their restored task instead of starting a second one.
        outCache()
        if (EventBus.getDefault().isRegistered(this).not()) {
            LogUtils.d(TAG, "register eventbus")
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(sticky = true)
    public fun onEvent(data: DispatchDraftHandleMessage) {
        // Handled once: a service created later must not run it again.
        EventBus.getDefault().removeStickyEvent(data)
        checkDraft(data) {
            if (mCacheMapQueue.get(data.ex?.draftId) != null) {
                LogUtils.d(TAG, "onEvent out cache $data")
                mCacheMapQueue.get(data.ex?.draftId)?.add(data)
            } else {
                // A message that still has no draft id here is dropped.
                data.ex?.draftId?.let { draftId ->
                    val task = DraftDispatchHandleTask()
                    ThreadUtils.addTask(draftId, task)
                    task.add(data)
                    mCacheMapQueue.put(draftId, task)
                    LogUtils.d(TAG, "onEvent in cache $data $mCacheMapQueue")
                }
            }
        }
    }

    private fun checkDraft(data: DispatchDraftHandleMessage, success: () -> Unit) {
        // Only sets the flag; a poll already running stops at its next one-second check.
        if (data.type == HandleType.CANCEL_CHECK_DRAFT_UPLOAD_STATUS) {
            isExitCheckDraftUploadStatus = true
        } else if (data.type == HandleType.CHECK_DRAFT_UPLOAD_STATUS) {
            isExitCheckDraftUploadStatus = false
            val task = mCacheMapQueue.get(data.ex?.draftId)
            //当前任务存在
            if (task != null) {
                // Status 1 goes out first; with no network a 3 follows straight away and no
                // polling starts.
                EventBus.getDefault().post(DraftUploadStatusEvent(1))
                if (NetworkUtil.isConnected(App.get()).not()) {
                    EventBus.getDefault().post(DraftUploadStatusEvent(3))
                } else {
                    ThreadUtils.runChildThread {
                        // Polls once per second until the task's queue is empty and its last save
                        // has ended (2 failed, 3 saved). The loop stops early if
                        // CANCEL_CHECK_DRAFT_UPLOAD_STATUS sets the volatile flag.
                        while (task.queueSize != 0 || task.uploadDraftStatus == 1) {
                            LogUtils.d(TAG, "CHECK_DRAFT_UPLOAD_STATUS 剩余任务:${task.queueSize}  当前状态：${task.uploadDraftStatus}")
                            if (isExitCheckDraftUploadStatus) {
                                LogUtils.d(TAG, "check draft thread : exit")
                                return@runChildThread
                            }
                            Thread.sleep(1000)
                        }
                        LogUtils.d(TAG, "CHECK_DRAFT_UPLOAD_STATUS 剩余任务:${task.queueSize}  当前状态：${task.uploadDraftStatus}")
                        // Checked again after the loop, so a cancel that arrives after the last
                        // poll still suppresses the final status.
                        if (isExitCheckDraftUploadStatus == false) {
                            EventBus.getDefault().post(DraftUploadStatusEvent(task.uploadDraftStatus))
                        }
                    }
                }
            } else {
                //当前任务不存在
                LogUtils.d(TAG, "CHECK_DRAFT_UPLOAD_STATUS 剩余任务:0  当前状态：3")
                // A draft with no task has nothing pending, so it is reported as 3 at once.
                if (isExitCheckDraftUploadStatus == false) {
                    EventBus.getDefault().post(DraftUploadStatusEvent(3))
                }
            }
        } else {
            // Local saves go ahead even when the draft has no id.
            if (data.type == HandleType.SAVE_LOCAL_CACHE) {
                success()
            } else {
                // Other messages need a server draft id first; the network request runs off the
                // calling thread.
                if (TextUtils.isEmpty(data.ex?.draftId)) {
                    ThreadUtils.runChildThread {
                        val imp = DraftRemoteCacheImp()
                        requestDraftId(imp, data, success)
                    }
                } else {
                    success()
                }
            }
        }
    }

    private fun requestDraftId(imp: DraftRemoteCacheImp, data: DispatchDraftHandleMessage, success: () -> Unit) {
        var isSurccess = false
        var i = 0
        // At most three attempts: i becomes 1, 2 and then 3, and the loop stops at 3 > 2 or on the
        // first success.
        do {
            // A null from request, meaning no usable response item, counts as a failed attempt.
            isSurccess = request(imp, data) ?: false
            LogUtils.d(TAG, "requestDraftId isSurccess=$isSurccess $i")
            i++
        } while (isSurccess != true && i <= 2)
        //重试后失败
        LogUtils.d(TAG, "requestDraftId complete=$isSurccess")
        if (isSurccess != true) {
            // Posted sticky so later subscribers still see it; success is not called, so the
            // message is discarded.
            EventBus.getDefault().postSticky(ExDraftData(HandleType.LOAD_DEFAULT_DRAFT_ERROR))
        } else {
            success()
        }

    }

    private fun request(imp: DraftRemoteCacheImp, data: DispatchDraftHandleMessage): Boolean? {
        return try {
            // Sends the JSON of a fresh SDraftData, with fromScene defaulting to 2 when the
            // message has none.
            imp.remoteSaveV2(
                null,
                "",
                "",

                SDraftData().defaultSDataJson,
                fromScene = data.ex?.fromScene ?: 2
            ).checkResponseAvailable<ListUserDraftBoxItem>("save")?.let { itemData ->
                LogUtils.d(TAG, "loaderDefaultDraftId$itemData")
                // Writing the id back into the message makes onEvent key the new task by it.
                data.ex?.draftId = itemData.draftboxId
                data.ex?.title = itemData.title
                EventBus.getDefault().postSticky(ExDraftData(HandleType.LOAD_DEFAULT_DRAFT).apply {
                    this.draftId = itemData.draftboxId
                    this.title = itemData.title
                })
                true
            }
        } catch (e: Exception) {
            // Any exception counts as a failed attempt, so requestDraftId tries again.
            LogUtils.e(TAG, "remoteSaveV2:" + e.message)
            false
        }
    }

    override fun onDestroy() {
        LogUtils.d(TAG, "unregister eventbus 占用空间:${mCacheMapQueue.size()}")
        // Tasks are parked in LinkedLruCacheManager before unregistering, and the next onCreate
        // takes them back.
        inCache()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    /**
     * 保存队列
     */
    private fun inCache() {
        // The keys come from snapshot(), while values are read through get and each task is
        // deregistered from ThreadUtils as it is parked.
        if (mCacheMapQueue.snapshot().keys.size == 0) return
        val iterator = mCacheMapQueue.snapshot().keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = mCacheMapQueue.get(key)
            LogUtils.d(TAG, "inCache key:$key V:${value.queueSize}")
            LinkedLruCacheManager.put(key, value)
            //移除执行
            ThreadUtils.removeTask(key, value)
            //移除缓存
            iterator.remove()
        }
    }

    /**
     * 还原队列
     */
    private fun outCache() {
        // Each restored task is registered with ThreadUtils again and put back into this service's
        // cache.
        if (LinkedLruCacheManager.queue.snapshot().keys.size == 0) return
        val iterator = LinkedLruCacheManager.queue.snapshot().keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = LinkedLruCacheManager.get(key)
            LogUtils.d(TAG, "outCache key:$key V:${value.queueSize}")
            //添加队列执行
            ThreadUtils.addTask(key, value)
            mCacheMapQueue.put(key, value)
            iterator.remove()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        fun startService(context: Context) {
            // Starts only when the service is not already running, looked up by class name;
            // runCatching discards any exception thrown by startService.
            if (Utils.isServiceRunning(com.cytelix.piaoquanvideoplus.App.get(), Intent(context.applicationContext, DraftHandleService::class.java).component!!.className).not()) {
                kotlin.runCatching {
                    context.applicationContext.startService(Intent(context.applicationContext, DraftHandleService::class.java))
                }
            }
        }

        fun stopService(context: Context) {
            // Stopping goes through stopService, so onDestroy parks the queued tasks.
            if (Utils.isServiceRunning(com.cytelix.piaoquanvideoplus.App.get(), Intent(context.applicationContext, DraftHandleService::class.java).component!!.className)) {
                kotlin.runCatching {
                    context.applicationContext.stopService(Intent(context.applicationContext, DraftHandleService::class.java))
                }
            }
        }

    }

    /**
     * Used as the type of DispatchDraftHandleMessage, and posted inside ExDraftData for the
     * default-draft outcome; only the two check types, SAVE_LOCAL_CACHE and the default-draft
     * results get their own handling here.
     */
    enum class HandleType {
        UPLOAD, //上传图片和视频
        DOWNLOAD,//下载
        CANCEL_DOWNLOAD,//取消下载
        SAVE_LOCAL_CACHE,//保存本地
        LOAD_DEFAULT_DRAFT,//默认数据
        LOAD_DEFAULT_DRAFT_ERROR,//创建默认数据失败
        LOAD_DEFAULT_BGM,//加载bgm
        UPDATE_BGM,
        UPDATE_GLOBAL_INFO,
        CHECK_DRAFT_UPLOAD_STATUS,//检测草稿服务状态
        CANCEL_CHECK_DRAFT_UPLOAD_STATUS,//取消检测当前草稿服务状态
    }

    enum class UploadType {
        START,
        STOP,
        ERROR,
        NOT_NET_SAVE_SUCCESS, //无网络下保存成功
        NOT_NET_SAVE_ERROR //无网络下保存失败
    }
}
