/*
 * Builds a wallpaper from a WorldTheme on the IO dispatcher and sets it for the lock screen only,
 * via FLAG_LOCK. The image is a vertical gradient from the darkened base colour to black, with a
 * translucent glow of the rim colour over it, sized to the display. Failures are logged and
 * swallowed, so callers never see an error.
 */
package com.ralledor.reality.graphics

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.Log
import com.ralledor.reality.core.WorldTheme
import com.ralledor.reality.math.Vector3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Paints the chosen world's colours into a screen-sized bitmap and sets it as the lock-screen
 * wallpaper, so the lock screen matches the launcher's world.
 */
object WallpaperSyncEngine {

    suspend fun syncThemeToLockScreen(context: Context, theme: WorldTheme) = withContext(Dispatchers.IO) {
        try {
            val metrics = context.resources.displayMetrics
            // createBitmap throws on a zero width or height, so each dimension is at least 1
            // pixel.
            val width = metrics.widthPixels.coerceAtLeast(1)
            val height = metrics.heightPixels.coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), toColor(theme.baseColor * 0.6f), Color.BLACK, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            // A glow centred at 35% of the height with a radius of 80% of the width, fading from
            // rim colour at alpha 110 to transparent.
            paint.shader = RadialGradient(width / 2f, height * 0.35f, width * 0.8f, toColor(theme.rimColor, 110), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK)
        } catch (e: Exception) {
            Log.e("WallpaperSyncEngine", "Lock-screen wallpaper not set", e)
        }
    }

    /**
     * Clamps each channel to 0–1, scales it to 0–255 and truncates. Example: SPATIAL_LUXURY's base
     * × 0.6 is (0.06, 0.09, 0.18), which becomes (15, 22, 45).
     */
    private fun toColor(c: Vector3, alpha: Int = 255): Int =
        Color.argb(alpha, (c.x.coerceIn(0f, 1f) * 255).toInt(), (c.y.coerceIn(0f, 1f) * 255).toInt(), (c.z.coerceIn(0f, 1f) * 255).toInt())
}
