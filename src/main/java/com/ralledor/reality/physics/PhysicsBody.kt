/*
 * Moves a body toward targetPosition with a damped spring and adds a small sine bob. update must
 * run once per frame. applyImpulse can change velocity between frames, and that change is then
 * damped by the next update.
 */
package com.ralledor.reality.physics

import com.ralledor.reality.math.Vector3
import kotlin.math.sin

class PhysicsBody(
    var position: Vector3 = Vector3(),
    var targetPosition: Vector3 = Vector3(),
    var velocity: Vector3 = Vector3(),
    var mass: Float = 1.0f,
    var damping: Float = 0.88f,
    var springStrength: Float = 0.12f
) {
    // Floating state for organic physics
    var floatPhase: Float = (Math.random() * Math.PI * 2).toFloat()
    var floatSpeed: Float = 1.5f + (Math.random() * 0.8f).toFloat()
    var floatAmplitude: Float = 0.04f + (Math.random() * 0.03f).toFloat()

    fun update(dt: Float, timeSec: Float) {
        // Compute spring acceleration: k * (target - pos) / mass
        val diff = targetPosition - position
        // The spring term goes straight into velocity without dt, so stiffness applies per call.
        // With springStrength 0.12, mass 1 and a gap of 1, velocity grows by 0.12 before damping.
        val springForce = diff * springStrength / mass
        velocity = velocity + springForce
        
        // Apply damping: v = v * d
        velocity = velocity * damping
        
        // Update position
        position = position + velocity * (dt * 60f)
        
        // Add organic floating motion
        val float = sin(timeSec * floatSpeed + floatPhase) * floatAmplitude * 0.05f
        // The bob is added to position rather than velocity, so damping never reduces it. At the
        // default amplitude range its peak is about 0.002 to 0.0035 per call.
        position.y += float
    }

    fun applyImpulse(impulse: Vector3) {
        // Heavier bodies get a smaller velocity change from the same impulse.
        velocity = velocity + impulse / mass
    }
}
