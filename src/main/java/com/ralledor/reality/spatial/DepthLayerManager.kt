/*
 * Turns MotionEngine's smoothed tilt and depth pulse into per-depth offsets and a rotation shared
 * by the whole scene.
 */
package com.ralledor.reality.spatial

import com.ralledor.reality.math.Vector3

class DepthLayerManager {
    // Gets the spatial parallax scaling shift offsets for a given Z depth
    fun getParallaxOffset(zDepth: Float, motion: MotionEngine): Vector3 {
        // Only zMin is tested, from the top band down: z -2.0 gets 1.0, z -5.0 gets 0.55, and
        // anything below -6.0 gets 0.18.
        val layerFactor = when {
            zDepth >= DepthLayer.FOREGROUND.zMin -> DepthLayer.FOREGROUND.parallaxFactor
            zDepth >= DepthLayer.MIDGROUND.zMin -> DepthLayer.MIDGROUND.parallaxFactor
            else -> DepthLayer.BACKGROUND.parallaxFactor
        }

        return Vector3(
            x = -motion.spatialTiltX * layerFactor * 0.4f,
            y = motion.spatialTiltY * layerFactor * 0.3f,
            z = motion.depthPulse * layerFactor * 0.5f
        )
    }

    /**
     * Rotation ignores depth; tilt Y drives the x rotation and tilt X drives the y rotation.
     */
    fun getParallaxRotation(motion: MotionEngine): Vector3 {
        // Multi-axis cinematic tracking tilting
        return Vector3(
            x = motion.spatialTiltY * 12.0f,
            y = motion.spatialTiltX * 16.0f,
            z = 0f
        )
    }
}
