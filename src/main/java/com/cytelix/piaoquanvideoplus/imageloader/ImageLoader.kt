package com.cytelix.piaoquanvideoplus.imageloader

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.cytelix.piaoquanvideoplus.R
import com.bumptech.glide.request.target.BitmapImageViewTarget

/**
 * A single instance is shared by the whole app.
 */
class ImageLoader private constructor() {
    companion object {
        private val instance = ImageLoader()

        fun getInstance() = instance
    }

    /**
     * Loads url into imageView, showing placeholder until it arrives or when it fails.
     */
    fun displayImage(url: String?, imageView: ImageView, placeholder: Int = R.color.c_eeeeee) {
        // The placeholder is also the error image, so a null or failing url leaves it showing.
        Glide.with(imageView.context).load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    /**
     * Loads url into imageView cut to a circle, showing placeholder until it arrives or when it
     * fails.
     */
    fun displayCircleImage(url: String?, imageView: ImageView, placeholder: Int) {
        // The load is taken as a bitmap because RoundedBitmapDrawableFactory works on bitmaps.
        Glide.with(imageView.context).load(url).asBitmap().placeholder(placeholder).error(placeholder)
            .into(object : BitmapImageViewTarget(imageView) {
                override fun setResource(resource: Bitmap) {
                    // The circle is drawn in place of the bitmap itself, after the placeholder.
                    imageView.setImageDrawable(RoundedBitmapDrawableFactory.create(imageView.resources, resource).apply {
                        isCircular = true
                    })
                }
            })
    }
}
