/*
 * Lets the image view load a picture by url through Glide, either as is or cropped to the centre
 * and drawn as a circle.
 */
package com.cytelix.piaoquanvideoplus.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget

/**
 * An image view that loads its picture from a url.
 */
class GlideImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    fun displayImage(url: String) {
        Glide.with(context).load(url).into(this)
    }

    fun displayCircleImage(url: String) {
        // The bitmap is centre-cropped and then wrapped in a circular drawable. Unlike
        // ImageLoader, no placeholder is shown.
        Glide.with(context).load(url).asBitmap().centerCrop().into(object : BitmapImageViewTarget(this) {
            override fun setResource(resource: Bitmap?) {
                setImageDrawable(RoundedBitmapDrawableFactory.create(resources, resource).apply { isCircular = true })
            }
        })
    }
}
