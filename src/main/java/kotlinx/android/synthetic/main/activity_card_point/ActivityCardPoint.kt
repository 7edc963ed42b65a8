/*
 * Properties that find the card-point screen's views by id on the activity. The lookup runs again
 * on every read, and nothing is cached. They only find anything once the activity's layout has
 * been set.
 */
package kotlinx.android.synthetic.main.activity_card_point

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.media.CardPointPreviewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.view.cardpoint.CardPointMusicTimeLineView

val Activity.title_music_name_text: TextView get() = findViewById(R.id.title_music_name_text)
val Activity.player_container: View get() = findViewById(R.id.player_container)
/**
 * The player's type comes from the call site's type, so a view of another class under this id
 * fails when it is cast.
 */
val Activity.card_point_video_player: CardPointPreviewPlayer get() = findViewById(R.id.card_point_video_player)
val Activity.cover_image: ImageView get() = findViewById(R.id.cover_image)
/**
 * The three containers for fast, medium and slow go with the three rhythm texts below them.
 */
val Activity.fast_container: View get() = findViewById(R.id.fast_container)
val Activity.medium_container: View get() = findViewById(R.id.medium_container)
val Activity.slow_container: View get() = findViewById(R.id.slow_container)
val Activity.fast_rhythm_text: TextView get() = findViewById(R.id.fast_rhythm_text)
val Activity.medium_rhythm_text: TextView get() = findViewById(R.id.medium_rhythm_text)
val Activity.slow_rhythm_text: TextView get() = findViewById(R.id.slow_rhythm_text)
val Activity.next_step_button: TextView get() = findViewById(R.id.next_step_button)
val Activity.card_point_music_view: CardPointMusicTimeLineView get() = findViewById(R.id.card_point_music_view)
val Activity.loading_container: View get() = findViewById(R.id.loading_container)
