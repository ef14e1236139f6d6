package com.ralledor.reality.physics

import androidx.compose.runtime.mutableFloatStateOf

/**
 * Physics state of one body in the gravity sandbox. Position and rotation are held in
 * snapshot float state so that rendering observes them; velocities are plain fields.
 */
class GravityBodyState(
    val id: String,
    initialX: Float,
    initialY: Float,
    var homeX: Float,
    var homeY: Float,
    var vx: Float = 0f,
    var vy: Float = 0f,
    initialRotation: Float = 0f,
    var angularVelocity: Float = 0f,
    val radius: Float = 80f
) {
    private val xState = mutableFloatStateOf(initialX)
    private val yState = mutableFloatStateOf(initialY)
    private val rotationState = mutableFloatStateOf(initialRotation)

    /**
     * Each setter writes through to snapshot state, so composition or drawing that reads x, y or
     * rotation is invalidated by every physics step.
     */
    var x: Float
        get() = xState.floatValue
        set(value) { xState.floatValue = value }
    var y: Float
        get() = yState.floatValue
        set(value) { yState.floatValue = value }
    var rotation: Float
        get() = rotationState.floatValue
        set(value) { rotationState.floatValue = value }
}
