package com.ralledor.reality.spatial

import com.ralledor.reality.math.Matrix4f
import com.ralledor.reality.math.Vector3
import kotlin.math.cos
import kotlin.math.sin

class ParallaxCamera {
    val position = Vector3(0f, 0f, 0f)
    val target = Vector3(0f, 0f, -4.5f)
    val up = Vector3(0f, 1f, 0f)
    
    val viewMatrix = Matrix4f()
    val projectionMatrix = Matrix4f()
    val viewProjectionMatrix = Matrix4f()

    // Dynamic camera parallax settings (cinematic max shift value)
    var maxParallaxShift: Float = 0.85f
    
    // Orbit angle in radians
    var orbitAngle: Float = 0f
    var targetOrbitAngle: Float = 0f

    // Smooth zoom factor
    var baseZoom: Float = 0f
    var targetZoom: Float = 0f
    
    // Additional cinematic camera zoom
    var cinematicZoom: Float = 0f

    /**
     * setViewport must run first so projectionMatrix holds the perspective used below.
     */
    fun update(motion: MotionEngine, dt: Float) {
        // Interpolate towards targets
        orbitAngle += (targetOrbitAngle - orbitAngle) * 0.16f
        baseZoom += (targetZoom - baseZoom) * 0.16f

        // Compute physical device-linked parallax shifts
        val shiftX = motion.spatialTiltX * maxParallaxShift
        // Y is negated, so positive tiltY lowers the camera.
        val shiftY = -motion.spatialTiltY * maxParallaxShift

        position.set(
            x = shiftX,
            y = shiftY,
            z = baseZoom + motion.depthPulse + cinematicZoom
        )

        // Target drifting to match spatial offset
        target.x = shiftX * 0.3f + sin(orbitAngle) * 5.0f
        target.y = shiftY * 0.3f
        target.z = -cos(orbitAngle) * 5.0f

        // Compute view matrix (translate & rotate space)
        viewMatrix.identity().lookAt(
            position.x, position.y, position.z,
            target.x, target.y, target.z,
            up.x, up.y, up.z
        )

        // Projection matrix is updated in setViewport
        // ViewProjection = ProjectionMatrix * ViewMatrix
        viewProjectionMatrix.set(projectionMatrix).multiply(viewMatrix)
    }

    fun setViewport(width: Int, height: Int) {
        // Height is clamped to 1 to avoid dividing by zero. Example: 1080x2340 gives about 0.46.
        val ratio = width / height.toFloat().coerceAtLeast(1f)
        projectionMatrix.identity().perspective(
            fovy = 58.0f,
            aspect = ratio,
            zNear = 0.1f,
            zFar = 100.0f
        )
    }
}
