package com.ralledor.reality.spatial

import com.ralledor.reality.math.Vector3
import kotlin.math.sin

class ObjectPhysics(
    var targetPosition: Vector3 = Vector3(),
    var currentPosition: Vector3 = Vector3()
) {
    // Inertial floating animations
    var floatPhase: Float = (Math.random() * Math.PI * 2).toFloat()
    var floatSpeed: Float = 1.6f + (Math.random() * 0.8f).toFloat()
    var floatAmplitude: Float = 0.035f

    // Spring-damper inertial physics factors
    var velocity = Vector3()
    var inertiaLag = Vector3() // trailing spring inertial tilt shift
    
    var isGrabbed: Boolean = false
    var grabTarget = Vector3(0f, 0f, -1.8f)

    fun update(dt: Float, timeSec: Float, motion: MotionEngine, depthLayerFactor: Float) {
        // Calculate motion-based spatial inertial drag (objects lag behind parallax camera slightly)
        val laggingTiltX = -motion.spatialTiltX * 0.35f * depthLayerFactor
        val laggingTiltY = motion.spatialTiltY * 0.3f * depthLayerFactor

        // Inertial spring tracking
        inertiaLag.x += (laggingTiltX - inertiaLag.x) * 0.12f
        inertiaLag.y += (laggingTiltY - inertiaLag.y) * 0.12f

        // Calculate spring-velocity position interpolation
        val desired = if (isGrabbed) grabTarget else targetPosition + inertiaLag
        val diff = desired - currentPosition
        
        val springForce = diff * 14.0f * dt
        velocity = velocity + springForce
        // Damping is per call, not per second, so heavier frame rates damp harder.
        velocity = velocity * 0.86f // damping factor
        
        currentPosition = currentPosition + velocity * dt

        // Organic weightless particle floating
        val float = sin(timeSec * floatSpeed + floatPhase) * floatAmplitude * dt * 3.0f
        currentPosition.y += float
    }
}
