/*
 * Listens to the gyroscope and accelerometer and blends them into smoothed tilt and
 * forward-acceleration values that MotionEngine reads each frame. Gyro events only update the
 * smoothed angular rates. Accelerometer events pull tilt toward gravity-derived angles and add a
 * share of those rates, so tilt changes only when accelerometer events arrive. The isRunning
 * checks in start and stop stop the listener from being registered or unregistered twice.
 */
package com.ralledor.reality.spatial

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class GyroscopeController(context: Context) : SensorEventListener {
    /**
     * The service and both sensors are nullable; if one is absent, nothing is registered for it
     * and its values stay at zero.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val gyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    var isRunning = false

    // Tilt values and velocities
    var tiltX: Float = 0f
        private set
    var tiltY: Float = 0f
        private set
    
    var gyroVelocityX: Float = 0f
        private set
    var gyroVelocityY: Float = 0f
        private set

    var linearDepthAccel: Float = 0f
        private set

    private var lastTimestamp: Long = 0L

    fun start() {
        if (isRunning) return
        gyroscope?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        accelerometer?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        isRunning = true
    }

    fun stop() {
        if (!isRunning) return
        // Unregisters this listener from every sensor at once.
        sensorManager?.unregisterListener(this)
        isRunning = false
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return

        when (event.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> {
                val rotationX = event.values[0] // rotation around X axis (pitch)
                val rotationY = event.values[1] // rotation around Y axis (roll)

                // Apply smoothing to gyro velocities
                gyroVelocityX = gyroVelocityX * 0.7f + rotationY * 0.3f
                gyroVelocityY = gyroVelocityY * 0.7f + rotationX * 0.3f
            }
            Sensor.TYPE_ACCELEROMETER -> {
                val accelX = event.values[0]
                val accelY = event.values[1]
                val accelZ = event.values[2]

                // Map accelerometer into normalized tilt vectors clamped to [-1.2, 1.2]
                val rawTiltX = (accelX / 9.8f).coerceIn(-1.2f, 1.2f)
                // accelY 4.5 maps to 0 and accelY 9.8 maps to about 0.54.
                val rawTiltY = ((accelY - 4.5f) / 9.8f).coerceIn(-1.2f, 1.2f) // center vertical offset

                // Spring interpolation towards target raw tilt
                tiltX += (rawTiltX - tiltX) * 0.08f + gyroVelocityX * 0.015f
                tiltY += (rawTiltY - tiltY) * 0.08f + gyroVelocityY * 0.015f

                // Z acceleration minus 9.8 is near zero only while the device lies flat and still;
                // the 15% low-pass filter smooths out spikes.
                linearDepthAccel = linearDepthAccel * 0.85f + (accelZ - 9.8f) * 0.15f
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
