/*
 * Drives a front-facing clock panel. Each frame, update reports whether the wall-clock second has
 * changed. When it has, the caller should regenerate the texture with createTextureBitmap. That
 * function formats the current time and date in the device locale and renders them, with an info
 * line, into a 512×256 bitmap through TextureManager.
 */
package com.ralledor.reality.widgets

import android.graphics.Bitmap
import com.ralledor.reality.graphics.TextureManager
import com.ralledor.reality.math.Vector3
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockCrystalWidget {
    val position = Vector3(0.0f, 2.3f, -3.3f) // Hanger right in front of crystal planet
    var rotationY = 0f
    var rotationX = 0f
    var textureId = 0
    
    /**
     * SimpleDateFormat is not thread-safe, so both formatters must be used from a single thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())

    private var lastSecond = -1

    fun update(dt: Float, timeSec: Float): Boolean {
        // Both rotations are reset every frame, so any value written from outside lasts only until
        // the next update.
        rotationY = 0f 
        rotationX = 0f
        
        // Refresh texture only when seconds change
        val currentSecond = (Date().time / 1000).toInt()
        // Since lastSecond starts at -1, the first call always returns true.
        if (currentSecond != lastSecond) {
            lastSecond = currentSecond
            return true // Signals time changed, texture must be regenerated
        }
        return false
    }

    fun createTextureBitmap(batteryPct: Int = 88, weatherStr: String = "24°C"): Bitmap {
        val now = Date()
        val timeStr = timeFormat.format(now)
        val dateStr = dateFormat.format(now)
        // With the defaults this gives "24°C • 88% Charged".
        val infoStr = "$weatherStr • $batteryPct% Charged"
        return TextureManager.createSpatialClockBitmap(timeStr, dateStr, infoStr, 512, 256)
    }
}
