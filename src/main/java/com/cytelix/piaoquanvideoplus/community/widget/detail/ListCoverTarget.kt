/*
 * Tints the list view's create container with the light muted colour that Palette extracts from
 * the cover bitmap Glide delivers.
 */
package com.cytelix.piaoquanvideoplus.community.widget.detail

import android.graphics.Bitmap
import android.view.View

import androidx.palette.graphics.Palette

import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.cytelix.piaoquanvideoplus.R

class ListCoverTarget(private val listView: ListReCreateView, width: Int, height: Int) :
    SimpleTarget<Bitmap>(width, height) {
    override fun onResourceReady(
        resource: Bitmap?,
        glideAnimation: GlideAnimation<in Bitmap>?
    ) {
        resource?.let {
            // Palette's generate runs asynchronously and calls back later. If the bitmap, the
            // palette or its light muted swatch is null, the background is left as it was.
            Palette.from(resource).generate {
                it?.let {
                    val lightMutedSwatch = it.lightMutedSwatch
                    lightMutedSwatch?.let {
                        listView.findViewById<View>(R.id.detail_create_container)
                            .setBackgroundColor(it.rgb)
                    }
                }
            }
        }
    }
}
