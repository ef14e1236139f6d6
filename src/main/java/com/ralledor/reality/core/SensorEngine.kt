package com.ralledor.reality.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

/**
 * Reads the accelerometer for the drawer's zero-gravity mode: gravityX and gravityY are the tilt
 * in screen axes (x right, y down) as a fraction of g, and a hard shake calls onShake.
 */
class SensorEngine(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    var gravityX = 0f
        private set
    var gravityY = 0f
        private set

    var onShake: (() -> Unit)? = null

    private var lastShakeMs = -SHAKE_COOLDOWN_MS
    private var isRunning = false

    fun start() {
        if (isRunning) return
        accelerometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        isRunning = true
    }

    fun stop() {
        if (!isRunning) return
        sensorManager?.unregisterListener(this)
        isRunning = false
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type != Sensor.TYPE_ACCELEROMETER) return
        val ax = event.values[0]
        val ay = event.values[1]
        val az = event.values[2]
        // A device measures +g along the axis that points up: the right edge down reads negative x,
        // upright reads positive y, and things should then fall right and down the screen.
        gravityX = (-ax / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)
        gravityY = (ay / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)

        val gForce = sqrt(ax * ax + ay * ay + az * az) / SensorManager.GRAVITY_EARTH
        val now = SystemClock.uptimeMillis()
        if (gForce > SHAKE_G_FORCE && now - lastShakeMs > SHAKE_COOLDOWN_MS) {
            lastShakeMs = now
            onShake?.invoke()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private companion object {
        const val SHAKE_G_FORCE = 2.5f
        const val SHAKE_COOLDOWN_MS = 1000L
    }
}
