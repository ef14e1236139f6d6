/*
 * Converts GyroscopeController tilt into smoothed spatialTilt and depthPulse values through a
 * spring scaled by dt, for the camera and depth layers to read. update should run once per frame
 * after start. When isEnabled is false, the outputs decay toward zero instead of tracking the
 * sensors.
 */
package com.ralledor.reality.spatial

import android.content.Context
import kotlin.ranges.coerceIn

class MotionEngine(context: Context) {
    val gyroController = GyroscopeController(context)
    
    // Interpolated parallel spring tilt vectors
    var spatialTiltX: Float = 0f
        private set
    var spatialTiltY: Float = 0f
        private set
    var depthPulse: Float = 0f
        private set

    // Spring motion velocities
    private var momentumX: Float = 0f
    private var momentumY: Float = 0f

    // Configurable user sensitivity
    var sensitivity: Float = 1.0f
    var isEnabled: Boolean = true

    fun start() {
        gyroController.start()
    }

    fun stop() {
        gyroController.stop()
    }

    fun update(dt: Float) {
        // Each disabled call keeps 90% of each output, so about 35% remains after 10 calls;
        // momentum keeps its last value.
        if (!isEnabled) {
            spatialTiltX *= 0.9f
            spatialTiltY *= 0.9f
            depthPulse *= 0.9f
            return
        }

        val rawTargetX = gyroController.tiltX * sensitivity
        val rawTargetY = gyroController.tiltY * sensitivity

        // Compute spatial spring behavior (cinematic spring damping)
        val springK = 12.0f
        val springDamping = 0.88f

        // With dt 0.016, target 1 and momentum 0, momentum becomes 0.192 and then about 0.169
        // after damping, which moves tilt by about 0.0027. The damping step is not scaled by dt.
        momentumX = momentumX + (rawTargetX - spatialTiltX) * springK * dt
        momentumX *= springDamping
        
        momentumY = momentumY + (rawTargetY - spatialTiltY) * springK * dt
        momentumY *= springDamping

        spatialTiltX += momentumX * dt
        spatialTiltY += momentumY * dt

        // Linear forward push/pull depth pulse scaling
        val rawPulse = (gyroController.linearDepthAccel * 0.08f) * sensitivity
        // The pulse target is clamped to plus or minus 0.6, and depthPulse closes 15% of the gap
        // to it on each call.
        depthPulse += (rawPulse.coerceIn(-0.6f, 0.6f) - depthPulse) * 0.15f
    }
}
