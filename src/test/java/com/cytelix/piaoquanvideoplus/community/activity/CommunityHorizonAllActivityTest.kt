/*
 * Tests CommunityHorizonAllActivity in its follow and subscribe modes for a user logged in through
 * the phone-number login page. loggedInMain sets the mid and a device phone number, registers a
 * doAfterLogin callback and confirms the login page, so each test begins on the main screen with a
 * session. From the follow list, the test opens one user's latest videos and compares them with
 * the server's own answer. From the topic list, it checks paging and the opened topic's joined
 * state.
 */
package com.cytelix.piaoquanvideoplus.community.activity

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PnsLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CommunityHorizonAllActivityTest : AppTest() {

    /** The main screen, after 小明 logged in through the login page. */
    private fun loggedInMain(): CommunityMainActivity {
        requestMid = "test-mid"
        // Gives the login helper a device number before the login page opens.
        PhoneNumberAuthHelper.setDevicePhoneNumber("13800000000")
        val main = launch(CommunityMainActivity::class.java)
        var loggedIn = false
        // The callback only flips loggedIn, which waitFor below uses as the signal that login
        // completed.
        doAfterLogin(main) { loggedIn = true }
        // button1 on the login page confirms the login.
        follow(main, PnsLoginActivity::class.java).findViewById<Button>(android.R.id.button1).performClick()
        waitFor("the login") { loggedIn }
        return main
    }

    @Test
    fun allFollowedUsersOpenOneUsersLatestVideos() {
        val main = loggedInMain()

        CommunityHorizonAllActivity.launchActivity(main, CommunityHorizonAllActivity.TYPE_FOLLOW)
        val all = follow(main, CommunityHorizonAllActivity::class.java)
        val users = all.findViewById<RecyclerView>(R.id.horizon_all_list)
        // Once three users arrive, idling the looper binds their rows before the order check.
        waitFor("the followed users") { (users.adapter as CommunityHorizonAllActivity.FollowerAdapter).data.size == 3 }
        shadowOf(Looper.getMainLooper()).idle()
        // Users come back as uids 4, 3, 2, so position 2 is uid 2, whose videos the next step
        // opens.
        assertEquals(listOf(4, 3, 2), (users.adapter as CommunityHorizonAllActivity.FollowerAdapter).data.map { it.uid })

        users.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val updates = follow(all, UserVideoUpdateVideoActivity::class.java)
        assertEquals("阿花", updates.findViewById<TextView>(R.id.update_user_nick).text.toString())
        val list = updates.findViewById<CommunityVideoListView>(R.id.video_list_view)
        waitFor("her videos") { list.listData.isNotEmpty() }
        // serverIds fetches the same first page (cursor 0, page size 10) from the server, so the
        // screen must show exactly those ids in that order.
        assertEquals(serverIds("user/latelyVideos?uid=2&cursor=0&pageSize=10"), list.listData.map { it.id })

        updates.findViewById<View>(R.id.update_video_close).performClick()
        assertTrue(updates.isFinishing)
    }

    @Test
    fun allJoinedTopicsOpenOneTopic() {
        val main = loggedInMain()

        CommunityHorizonAllActivity.launchActivity(main, CommunityHorizonAllActivity.TYPE_SUBSCRIBE)
        val all = follow(main, CommunityHorizonAllActivity::class.java)
        assertEquals("全部加入的话题", all.findViewById<TextView>(R.id.horizon_all_title).text.toString())
        val topics = all.findViewById<RecyclerView>(R.id.horizon_all_list)
        val adapter = topics.adapter as CommunityHorizonAllActivity.TopicAdapter
        // The first page stops at 30 topics.
        waitFor("the joined topics") { adapter.data.size == 30 }
        // The latest join first; the 31st topic on page 2.
        assertEquals((1..31).filter { it != 7 }.take(30), adapter.data.map { it.id })
        // Scrolling to the last row loads the next page, which adds one topic and brings the size
        // to 31.
        topics.scrollToPosition(adapter.itemCount - 1)
        waitFor("page 2") { adapter.data.size == 31 }

        // Back at the top and idled so row 1 is bound; in the first-page order, row 1 is id 2.
        topics.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        topics.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val page = follow(all, TopicDetailActivity::class.java)
        assertEquals("萌宠日常", page.findViewById<TextView>(R.id.topic_detail_name).text.toString())
        // The opened topic shows as joined.
        assertEquals("已加入", page.findViewById<TextView>(R.id.topic_detail_subscribe).text.toString())
    }
}
