/*
 * A bottom options menu for one video. The constructor picks which rows are visible from the
 * flags, the logged-in user and the video's author. It also sets the labels and icons for the
 * follow, subscribe and favorite rows. Action rows send their taps through onClick, which passes a
 * fixed code to onItemClick and then closes the sheet. The cancel row only closes the sheet. The
 * labels show the state at construction time and are not changed after a tap.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.view.BaseBottomView

/**
 * onItemClick receives these codes: 1 report, 2 favorite, 3 not interested, 4 follow, 5 subscribe,
 * 6 edit, 7 delete. showUnInterest controls the not-interested row, and isMyVideoList swaps the
 * report row for the edit and delete rows.
 */
class VideoMoreWindow(
    ctx: Context,
    videoBean: VideoBean,
    showUnInterest:Boolean,
    isMyVideoList:Boolean,
    private val onItemClick:(Int) -> Unit
) : BaseBottomView(ctx, false), View.OnClickListener {

    init {
        contentView.findViewById<LinearLayout>(R.id.report).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.favorite).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.un_interest).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.subscribe).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.follow).setOnClickListener(this)

        if (!showUnInterest){
            contentView.findViewById<LinearLayout>(R.id.un_interest).visibility = View.GONE
        }
        // 已登录且不是视频作者本人
        val isNotOwner = if (currentUser != null){ currentUser?.uid != videoBean.user?.uid
        } else false
        // With no logged-in user, isNotOwner is false, so the follow and subscribe rows stay
        // hidden.
        contentView.findViewById<LinearLayout>(R.id.follow).visibility = if (isNotOwner) View.VISIBLE else View.GONE
        // Subscribe is offered only for an author the user already follows. For another person's
        // video, a followed author shows both rows and an unfollowed author shows only the follow
        // row.
        contentView.findViewById<LinearLayout>(R.id.subscribe).visibility = if (isNotOwner && videoBean.user?.followed == true) View.VISIBLE else View.GONE
        contentView.findViewById<LinearLayout>(R.id.edit_video).visibility = if (isMyVideoList) View.VISIBLE else View.GONE
        contentView.findViewById<LinearLayout>(R.id.edit_video).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.delete_video).visibility = if (isMyVideoList) View.VISIBLE else View.GONE
        contentView.findViewById<LinearLayout>(R.id.delete_video).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.report).visibility = if (isMyVideoList) View.GONE else View.VISIBLE

        // The label names the action a tap would take: a followed author reads unfollow, and
        // otherwise it reads follow.
        contentView.findViewById<TextView>(R.id.follow_text).text = if (videoBean.user?.followed == true)  "取消关注" else "添加关注"
        contentView.findViewById<ImageView>(R.id.follow_icon).setImageResource(if (videoBean.user?.followed == true) R.mipmap.icon_more_attention_no  else R.mipmap.icon_more_attention)
        // Only subscribeStatus 0 reads subscribe. Any other value, or a null user, reads
        // unsubscribe.
        contentView.findViewById<TextView>(R.id.subscribe_text).text = if (videoBean.user?.subscribeStatus == 0) "订阅" else "取消订阅"
        contentView.findViewById<ImageView>(R.id.subscribe_icon).setImageResource(if (videoBean.user?.subscribeStatus == 0) R.mipmap.icon_point_oder  else R.mipmap.icon_point_oder_no)
        if (videoBean.favorited){
            contentView.findViewById<TextView>(R.id.favorite_text).text = "取消喜欢"
            contentView.findViewById<ImageView>(R.id.favorite_icon).setImageResource(R.mipmap.icon_like)
        }else{
            contentView.findViewById<TextView>(R.id.favorite_text).text = "喜欢"
            contentView.findViewById<ImageView>(R.id.favorite_icon).setImageResource(R.mipmap.icon_like_normal)
        }
        contentView.findViewById<RelativeLayout>(com.cytelix.community.R.id.cancel).setOnClickListener {
            dismiss()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.layout_bottom_options_menu
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.report ->{//举报
                onItemClick(1)
            }
            R.id.favorite ->{//收藏
                onItemClick(2)
            }
            R.id.un_interest -> {//屏蔽
                onItemClick(3)
            }
            R.id.follow ->{
                onItemClick(4)
            }
            R.id.subscribe ->{
                onItemClick(5)
            }
            R.id.edit_video ->{
                onItemClick(6)
            }
            R.id.delete_video ->{
                onItemClick(7)
            }


        }
        // This runs after whichever callback fired, so each action row closes the sheet after
        // reporting its code.
        dismiss()
    }
}
