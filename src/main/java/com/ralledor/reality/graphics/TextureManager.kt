package com.ralledor.reality.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Rasterises icons and the clock panel into bitmaps and uploads bitmaps as GL textures, one per
 * key. Uploading again under a known key refreshes that texture in place.
 */
object TextureManager {
    private const val TILE_SIZE = 256

    private val textures = HashMap<String, Int>()

    /** The drawable alone on a transparent square of sizePx. */
    fun drawableToPureIconBitmap(drawable: Drawable, sizePx: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, sizePx, sizePx)
        drawable.draw(canvas)
        return bitmap
    }

    /** The icon on a rounded glass tile with its label beneath, as the 3D scene shows an app. */
    fun createAppTileBitmap(drawable: Drawable, label: String): Bitmap {
        val bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val tile = RectF(8f, 8f, TILE_SIZE - 8f, TILE_SIZE - 8f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, TILE_SIZE.toFloat(), Color.argb(90, 255, 255, 255), Color.argb(60, 0, 0, 0), Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(tile, 48f, 48f, paint)
        val iconSize = 140
        val left = (TILE_SIZE - iconSize) / 2
        drawable.setBounds(left, 28, left + iconSize, 28 + iconSize)
        drawable.draw(canvas)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 30f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        val shown = if (label.length > 14) label.take(13) + "…" else label
        canvas.drawText(shown, TILE_SIZE / 2f, TILE_SIZE - 36f, text)
        return bitmap
    }

    /** The floating clock: large time, the date under it and a line of battery and weather. */
    fun createSpatialClockBitmap(time: String, date: String, info: String, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 10, 20, 40) }
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), height * 0.15f, height * 0.15f, panel)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            color = Color.WHITE
            typeface = Typeface.DEFAULT_BOLD
            textSize = height * 0.42f
        }
        canvas.drawText(time, width / 2f, height * 0.5f, text)
        text.typeface = Typeface.DEFAULT
        text.textSize = height * 0.13f
        text.color = Color.argb(220, 0, 229, 255)
        canvas.drawText(date, width / 2f, height * 0.72f, text)
        text.textSize = height * 0.1f
        text.color = Color.argb(200, 255, 255, 255)
        canvas.drawText(info, width / 2f, height * 0.9f, text)
        return bitmap
    }

    /** Uploads the bitmap as RGBA under key and returns its GL texture id. */
    fun loadFromBitmap(key: String, bitmap: Bitmap): Int {
        val textureId = textures[key] ?: IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        textures[key] = textureId
        val rgba = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
        val pixels = ByteBuffer.allocateDirect(rgba.byteCount).order(ByteOrder.nativeOrder())
        rgba.copyPixelsToBuffer(pixels)
        pixels.position(0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.width, bitmap.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return textureId
    }

    /** Deletes every uploaded texture and forgets its key. */
    fun clearCache() {
        if (textures.isNotEmpty()) {
            GLES20.glDeleteTextures(textures.size, textures.values.toIntArray(), 0)
        }
        textures.clear()
    }
}
