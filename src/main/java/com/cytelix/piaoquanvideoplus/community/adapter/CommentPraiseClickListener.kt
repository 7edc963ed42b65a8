/*
 * Handles taps on a first-level comment's praise control. Once login is ensured, it may play the
 * praise animation, then passes the comment's id and current praise value to the shared praise
 * logic with COMMENT_TYPE_FIRST.
 */
package com.cytelix.piaoquanvideoplus.community.adapter

import android.view.View
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.common.COMMENT_TYPE_FIRST
import com.cytelix.piaoquanvideoplus.common.doCommentPraiseLogic
import com.cytelix.piaoquanvideoplus.community.Constants
import com.cytelix.piaoquanvideoplus.util.doAfterLogin

class CommentPraiseClickListener(
    private val adapter: CommunityCommentSecondAdapter,
    private val item: MultiItemEntity,
    private val commentPraiseContainer: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        doAfterLogin(adapter.context) {
            // The item must be a CommentBean or this cast throws. The animation plays only when
            // praise is 0, and that same praise value is then passed on unchanged.
            if ((item as CommentBean).praise == 0) {
                Constants.showPraiseAnimation(adapter.context, commentPraiseContainer)
            }
            doCommentPraiseLogic(item.id, item.praise, COMMENT_TYPE_FIRST)
        }
    }

}
