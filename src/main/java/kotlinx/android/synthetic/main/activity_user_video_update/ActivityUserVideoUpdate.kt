/*
 * Finds the video-update screen's views by id on the activity. Each read does a fresh lookup.
 */
package kotlinx.android.synthetic.main.activity_user_video_update

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.community.widget.CommunityVideoListView

val Activity.update_video_close: View get() = findViewById(R.id.update_video_close)
val Activity.update_user_nick: TextView get() = findViewById(R.id.update_user_nick)
val Activity.video_list_view: CommunityVideoListView get() = findViewById(R.id.video_list_view)
/**
 * The refresh layout that wraps the video list.
 */
val Activity.swipe_layout: SwipeRefreshLayout get() = findViewById(R.id.swipe_layout)
