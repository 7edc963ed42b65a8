/*
 * Finds the upload-options screen's list and player by id on each read.
 */
package kotlinx.android.synthetic.main.activity_upload_video_options

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.player.UploadOptionsVideoPlayer

val Activity.upload_options_create_list: RecyclerView get() = findViewById(R.id.upload_options_create_list)
val Activity.upload_options_player: UploadOptionsVideoPlayer get() = findViewById(R.id.upload_options_player)
