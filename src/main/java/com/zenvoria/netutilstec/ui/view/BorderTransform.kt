/*
 * Rounds and frames a bitmap for Glide. transform draws the source through a BitmapShader into a
 * pool bitmap of the same size, as a rounded rect inset by padding plus half the border. It then
 * strokes that same rect with the border paint, so the stroke's outer edge sits exactly padding
 * pixels in from each side. key() folds all four settings into one string, which feeds the disk
 * cache key, equals and hashCode, so transforms with equal settings share cached results.
 */
package com.zenvoria.netutilstec.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Glide transformation for the flags: draws the bitmap with rounded corners (radius in dp) inside
 * a border of the given width (dp) and colour, keeping padding (px) around it.
 */
class BorderTransform(
    context: Context,
    radius: Int,
    borderWidth: Int,
    private val borderColor: Int,
    private val padding: Int
) : BitmapTransformation() {

    private val density = context.resources.displayMetrics.density
    /**
     * Both values are converted from dp to px once, here; at density 2.0 a radius of 8 becomes
     * 16f. The key therefore holds pixel values, so the same dp settings give different keys on
     * screens of different density.
     */
    private val radius = radius * density
    private val borderWidth = borderWidth * density

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // The rect is inset by half the stroke because a stroke is centred on its path. With
        // padding 4 and a 2 dp border at density 2 (4 px), the rect starts at 6 and the stroke
        // covers 4 to 8; on a 100 px bitmap the rect ends at 94.
        val rect = RectF(
            padding + borderWidth / 2, padding + borderWidth / 2,
            toTransform.width - padding - borderWidth / 2, toTransform.height - padding - borderWidth / 2
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The shader paints the source at its own coordinates, so the rounded rect shows the
        // matching part of the source, unscaled.
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, radius, radius, paint)
        val border = Paint(Paint.ANTI_ALIAS_FLAG)
        border.style = Paint.Style.STROKE
        border.strokeWidth = borderWidth
        border.color = borderColor
        // Drawn after the fill, so the border lies over the image's anti-aliased edge.
        canvas.drawRoundRect(rect, radius, radius, border)
        return result
    }

    private fun key() = "BorderTransform($radius,$borderWidth,$borderColor,$padding)"

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key().toByteArray())
    }

    override fun equals(other: Any?) = other is BorderTransform && other.key() == key()

    override fun hashCode() = key().hashCode()
}
