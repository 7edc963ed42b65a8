/*
 * Robolectric tests for the topic detail page, checked against the server's answers read through
 * serverIds. The first test opens the page for topic 7 and checks its first page of videos. It
 * then joins through a one-key login and leaves again, reading the hot list after each step to see
 * topic 7's place change. The second test starts on the community feed and follows a topic chip
 * into the topic page. There it checks that the chip at the start of a list card's title and the
 * rest of that title start different activities.
 */
package com.cytelix.piaoquanvideoplus.community.activity

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.module.http.http.requestMid
import com.cytelix.piaoquanvideoplus.AppTest
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PnsLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TopicDetailActivityTest : AppTest() {

    /**
     * The page gets its topic only through the "topicInfo" extra on the launch intent.
     */
    private fun open(topic: TopicInfo): TopicDetailActivity =
        launch(TopicDetailActivity::class.java, Intent(app, TopicDetailActivity::class.java).putExtra("topicInfo", topic))

    @Test
    fun topicPageShowsItsVideosAndJoinsAndLeaves() {
        requestMid = "test-mid"
        // A device number lets the one-key login page finish when the join asks for a login.
        PhoneNumberAuthHelper.setDevicePhoneNumber("13800000000")
        val page = open(TopicInfo(7, "亲子时光"))
        assertEquals("亲子时光", page.findViewById<TextView>(R.id.topic_detail_name).text.toString())
        val list = page.findViewById<CommunityVideoListView>(R.id.video_list_view)
        waitFor("its videos") { list.listData.isNotEmpty() }
        // The list must equal the server's first page of ten for topic 7, in the same order.
        assertEquals(serverIds("community/topicNewList?topicId=7&pageNum=1&pageSize=10"), list.listData.map { it.id })

        // Joining asks a logged-out user to log in first.
        val button = page.findViewById<TextView>(R.id.topic_detail_subscribe)
        assertEquals("加入", button.text.toString())
        button.performClick()
        follow(page, PnsLoginActivity::class.java).findViewById<Button>(android.R.id.button1).performClick()
        // No second click: once the login succeeds, the join goes ahead by itself and turns the
        // button to 已加入.
        waitFor("the join") { button.text.toString() == "已加入" }
        // One more member puts the topic before topic 1 in the hot list.
        assertEquals(listOf(5, 3, 7, 1), serverIds("community/hotTopicList?pageNum=1").take(4))

        button.performClick()
        waitFor("the leave") { button.text.toString() == "加入" }
        // Leaving drops the member again, so topic 7 falls back behind topic 1, the order the
        // hot-list test starts from.
        assertEquals(listOf(5, 3, 1, 7), serverIds("community/hotTopicList?pageNum=1").take(4))
    }

    @Test
    fun topicChipsOpenTheTopicAndTheRestOfTheCardTheVideo() {
        requestMid = "test-mid"
        val main = launch(CommunityMainActivity::class.java)
        val grid = main.findViewById<RecyclerView>(R.id.fragment_home_recycler_view)
        waitFor("the recommend feed") { (grid.adapter?.itemCount ?: 0) >= 10 }
        // Idling lets the RecyclerView bind its view holders, so position 0 can be found.
        shadowOf(Looper.getMainLooper()).idle()
        // The most played video, 烤红薯, is in 家常美食.
        val chip = grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.recommend_topic)
        assertEquals("家常美食", chip.text.toString())
        chip.performClick()
        val topicPage = follow(main, TopicDetailActivity::class.java)
        assertEquals("家常美食", topicPage.findViewById<TextView>(R.id.topic_detail_name).text.toString())

        // On a list card the chip leads in the title.
        val list = topicPage.findViewById<CommunityVideoListView>(R.id.video_list_view)
        waitFor("its videos") { list.listData.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        val title = list.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.video_list_title)
        // The title begins with the chip, which is the topic name after a # and two spaces, then
        // the video title.
        assertTrue(title.text.toString().startsWith("#家常美食  "))
        tap(title, 1f)
        // nextStartedActivity removes the intent it returns, so each assertion sees only what the
        // tap just before it started.
        assertEquals(TopicDetailActivity::class.java.name, shadowOf(topicPage).nextStartedActivity.component!!.className)
        tap(title, title.width - 1f)
        assertEquals(CommunityVideoDetailActivity::class.java.name, shadowOf(topicPage).nextStartedActivity.component!!.className)
    }

    /**
     * Sends a raw down/up pair 50 ms apart at x, 2 px from the top, instead of performClick, so
     * the touched part of the text decides the outcome. The idle runs whatever the up event
     * posted.
     */
    private fun tap(view: View, x: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 2f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
