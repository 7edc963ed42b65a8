/*
 * Same name as the follow-user list, told apart only by this package.
 */
package kotlinx.android.synthetic.main.layout_horizon_subscribe_topic.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.R

val View.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
