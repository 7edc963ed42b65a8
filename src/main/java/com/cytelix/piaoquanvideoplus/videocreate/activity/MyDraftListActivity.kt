/*
 * Lists the user's drafts from DraftService and opens the tapped one in VideoCreateActivity, not
 * as a copy. The draft is opened by its id, version code and title. Every row bind and every tap
 * are reported through pushDraftLog, using report params built from the same item. launchActivity
 * puts a from extra in the intent.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportDraftExtParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.PushItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.pushDraftLog

/**
 * Only the draft id and cover come from the item; the other report fields are passed as empty
 * strings or null.
 */
private fun ListUserDraftBoxItem.reportParams() = ReportDraftExtParams(draftboxId, "", coverUrl, null, "", "")

/**
 * The user's drafts, newest first; a tap opens one in the editor as it was saved.
 */
class MyDraftListActivity : BaseActivity() {
    companion object {
        fun launchActivity(context: Context?, from: Int) {
            // A null context starts nothing.
            context?.startActivity(Intent(context, MyDraftListActivity::class.java).putExtra("from", from))
        }
    }

    // Created with the activity so the list setup, the click listener and the response all share
    // it.
    private val adapter = DraftAdapter()

    override fun getLayoutId() = R.layout.activity_my_draft_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.draft_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@MyDraftListActivity.adapter
        }
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            pushDraftLog(PushItem.CLICK_DRAFT_LISTS_ITEM, item.reportParams())
            // A missing id, version or title falls back to "", 0 or "" before launch; false marks
            // it as not a copy.
            VideoCreateActivity.launchActivity(this, item.draftboxId ?: "", item.dataVersionCode ?: 0, false, item.title ?: "")
        }
        mRxManager.add(DraftService.getInstance().listDrafts()
            .subscribe(object : BaseResponseSubscriber<List<ListUserDraftBoxItem>>(true) {
                // The response replaces the rows; until it arrives the list is empty.
                override fun responseOnNext(t: List<ListUserDraftBoxItem>) = adapter.setList(t)
            }))
    }

    private class DraftAdapter : BaseQuickAdapter<ListUserDraftBoxItem, BaseViewHolder>(R.layout.layout_item_draft) {
        override fun convert(holder: BaseViewHolder, item: ListUserDraftBoxItem) {
            // Shows the month and day in Chinese form, then hour:minute. A null updateTimestamp
            // passes null as the time text.
            holder.setText(R.id.draft_title, item.title)
                .setText(R.id.draft_time, Utils.getDateByTimestamp("MM月dd日 HH:mm", item.updateTimestamp))
            ImageLoader.getInstance().displayImage(item.coverUrl, holder.getView<ImageView>(R.id.draft_cover), R.color.c_eeeeee)
            // This runs on every bind, so a row scrolled back into view is reported again.
            pushDraftLog(PushItem.SEE_DRAFT_ITEM, item.reportParams())
        }
    }
}
