/*
 * Handles taps on a second-level comment's praise control, built for the same adapter type as the
 * first-level listener. Once login is ensured, it may play the praise animation and then calls the
 * shared praise logic with COMMENT_TYPE_SECOND.
 */
package com.cytelix.piaoquanvideoplus.community.adapter

import android.view.View
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean
import com.cytelix.piaoquanvideoplus.common.COMMENT_TYPE_SECOND
import com.cytelix.piaoquanvideoplus.common.doCommentPraiseLogic
import com.cytelix.piaoquanvideoplus.community.Constants
import com.cytelix.piaoquanvideoplus.util.doAfterLogin

class SecondCommentPraiseClickListener(
    private val adapter: CommunityCommentSecondAdapter,
    private val item: MultiItemEntity,
    private val commentPraiseContainer: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        doAfterLogin(adapter.context) {
            // The item must be a SecondCommentBean or this cast throws. The animation shows only
            // while praise is 0, before doCommentPraiseLogic receives the id and that praise
            // value.
            if ((item as SecondCommentBean).praise == 0) {
                Constants.showPraiseAnimation(adapter.context, commentPraiseContainer)
            }
            doCommentPraiseLogic(item.id, item.praise, COMMENT_TYPE_SECOND)
        }
    }

}
