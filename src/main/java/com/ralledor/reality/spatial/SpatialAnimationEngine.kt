/*
 * Drives short camera and app-scale transitions as a state machine: the trigger and inspect
 * methods set the state and reset progress, and update(dt) advances the current animation once per
 * frame. All share camera.cinematicZoom and animProgress, so a new trigger restarts progress from
 * zero, and the launch callback fires from inside update.
 */
package com.ralledor.reality.spatial

import com.ralledor.reality.graphics.ParticleSystem
import com.ralledor.reality.math.Vector3
import com.ralledor.reality.objects.App3DObject

class SpatialAnimationEngine(
    val camera: ParallaxCamera,
    val particleSystem: ParticleSystem
) {
    var state = AnimationState.IDLE
        private set
        
    var activeApp: App3DObject? = null
        private set
        
    private var animProgress = 0f
    private var onLaunchComplete: ((App3DObject) -> Unit)? = null

    fun triggerGenesis() {
        state = AnimationState.GENESIS
        animProgress = 0f
        camera.cinematicZoom = -6f
        particleSystem.triggerBurst(Vector3(0f, 0f, -4f), 250, 0f, 0.95f, 1.0f)
    }

    fun triggerWarpLaunch(app: App3DObject, onComplete: (App3DObject) -> Unit) {
        state = AnimationState.WARP_LAUNCH
        activeApp = app
        animProgress = 0f
        onLaunchComplete = onComplete
        app.isLaunching = true
        particleSystem.triggerBurst(app.physics.position, 180, 1.0f, 0.95f, 0.4f)
    }

    fun inspectApp(app: App3DObject) {
        state = AnimationState.INSPECTING
        activeApp = app
        app.isSelected = true
    }

    fun dismissInspect() {
        activeApp?.isSelected = false
        activeApp = null
        state = AnimationState.IDLE
    }

    fun update(dt: Float) {
        when (state) {
            AnimationState.GENESIS -> {
                // At 0.8 per second genesis lasts about 1.25 s, while the zoom eases 12% of the
                // way to zero each frame, so -6 becomes -5.28 after the first frame.
                animProgress += dt * 0.8f
                camera.cinematicZoom += (0f - camera.cinematicZoom) * 0.12f
                if (animProgress >= 1f) {
                    camera.cinematicZoom = 0f
                    state = AnimationState.IDLE
                }
            }
            AnimationState.WARP_LAUNCH -> {
                // At 2.8 per second a launch lasts about 0.36 s; zoom and scale grow only while an
                // app is set.
                animProgress += dt * 2.8f
                activeApp?.let {
                    camera.cinematicZoom += dt * 2.8f
                    it.currentScale += dt * 3.2f
                }
                if (animProgress >= 1f) {
                    // The app is captured and restored to its base scale before the callback runs,
                    // so the callback sees it already idle.
                    val target = activeApp
                    state = AnimationState.IDLE
                    camera.cinematicZoom = 0f
                    target?.let {
                        it.isLaunching = false
                        it.currentScale = it.baseScale
                        onLaunchComplete?.invoke(it)
                    }
                }
            }
            AnimationState.INSPECTING -> { }
            AnimationState.IDLE -> {
                // Leftover zoom shrinks by 12% per frame while idle.
                camera.cinematicZoom *= 0.88f
            }
        }
    }
}
