/*
 * Models one launcher app as a 3D object whose visual state eases toward targets each frame.
 * update runs the physics body first, then pulls position, alpha, scale, glow and Y rotation a
 * fixed fraction toward their goals, so one call per frame gives exponential smoothing. intersect
 * uses the eased position and scale as a picking sphere for a Ray.
 */
package com.ralledor.reality.objects

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import com.ralledor.reality.math.Ray
import com.ralledor.reality.math.Vector3
import com.ralledor.reality.physics.PhysicsBody

class App3DObject(
    val packageName: String,
    val activityName: String,
    val label: String,
    var iconBitmap: Bitmap? = null,
    var textureId: Int = 0,
    var pureIcon: Bitmap? = null,
    val category: AppCategory = AppCategory.OTHER,
    var isDockApp: Boolean = false,
    // Pre-computed ImageBitmap for Compose
    var cachedImageBitmap: ImageBitmap? = null
) {
    val physics      = PhysicsBody()
    val homePosition = Vector3()

    // 3D orientation (Euler degrees, around each axis)
    var rotationX = 0f
    var rotationY = 0f
    var rotationZ = 0f

    var isSelected = false
    var isHovered = false
    var isLaunching = false
    var launchTimer = 0f

    var baseScale = 0.55f
    var currentScale = baseScale
    var targetScale = baseScale

    // Opacity
    var alpha = 1f
    var targetAlpha = 1f

    var glowIntensity = 0f

    // Adaptive colors
    var customColor = Vector3(0.1f, 0.15f, 0.3f) // Default dark blue
    var customRimColor = Vector3(0f, 0.95f, 1f)  // Default cyan

    fun update(dt: Float, timeSec: Float) {
        physics.update(dt, timeSec)
        // Smooth interpolation toward target position
        physics.position.x += (physics.targetPosition.x - physics.position.x) * 0.18f
        physics.position.y += (physics.targetPosition.y - physics.position.y) * 0.18f
        physics.position.z += (physics.targetPosition.z - physics.position.z) * 0.18f
        // Smooth alpha interpolation
        alpha += (targetAlpha - alpha) * 0.18f
        // Smooth scale interpolation
        val scaleTarget = if (isLaunching) 1.8f
                          else if (isSelected) baseScale * 1.35f
                          else if (isHovered)  baseScale * 1.15f
                          else targetScale
        currentScale += (scaleTarget - currentScale) * 0.18f
        // Glow
        val targetGlow = if (isLaunching) 1.5f else if (isSelected) 0.80f else if (isHovered) 0.40f else 0f
        glowIntensity += (targetGlow - glowIntensity) * 0.20f
        // Smoothly bring rotationY back to 0 (face front) when idle
        rotationY += ((0f) - rotationY) * 0.15f
        // Launch timer managed here
        if (isLaunching) launchTimer += dt
    }

    fun intersect(ray: Ray, renderOffset: Vector3 = Vector3()): Float {
        // renderOffset shifts the picking sphere without moving the body; the result is the hit
        // distance, or -1 on a miss.
        val renderPos = physics.position + renderOffset
        // Collision radius = 0.95 × currentScale
        return ray.intersectSphere(renderPos, currentScale * 0.95f)
    }
}
