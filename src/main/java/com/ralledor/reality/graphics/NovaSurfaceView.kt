/*
 * Hosts the GL renderer in a view and turns touch gestures into renderer changes and app
 * callbacks. Touches go to GestureEngine first, which calls the listener methods here. Drag and
 * pinch write the renderer's scroll and zoom targets directly. Taps and long presses pick on the
 * GL thread through queueEvent, then post back to the UI thread before invoking the public
 * callbacks.
 */
package com.ralledor.reality.graphics

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import com.ralledor.reality.gestures.GestureEngine
import com.ralledor.reality.gestures.GestureListener
import com.ralledor.reality.objects.App3DObject

class NovaSurfaceView(
    context: Context,
    val renderer: NovaRenderer
) : GLSurfaceView(context), GestureListener {

    private val gestureEngine = GestureEngine(context, this)
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    // Interaction callbacks
    var onAppSelected: ((App3DObject) -> Unit)? = null
    var onAppLongPressed: ((App3DObject) -> Unit)? = null
    var onSwipeUpAction: (() -> Unit)? = null
    var onSwipeDownAction: (() -> Unit)? = null

    /**
     * GLSurfaceView needs the context version and config chooser set before setRenderer, and
     * renderMode set only after it, so this order must stay.
     */
    init {
        // Request OpenGL ES 2.0+ context
        setEGLContextClientVersion(2)
        // Setup RGBA 8888, 16-bit depth buffer
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handledByGesture = gestureEngine.onTouchEvent(event)
        // Events the gesture engine does not consume fall back to the default view handling.
        return handledByGesture || super.onTouchEvent(event)
    }

    // --- Gesture Engine Callbacks ---

    override fun onOrbitDrag(deltaX: Float, deltaY: Float) {
        if (renderer.isLockScreenActive) return

        // Rotate Constellation Home sphere target scroll coordinates
        renderer.targetHomeScrollX -= deltaX * 0.005f
        
        // Ensure scroll coordinates stay within bounds (lock at scroll max plus tiny elastic rubber band feedback)
        val homePageCount = Math.max(1, (renderer.appManager.orbitApps.size + 19) / 20)
        // Page count is a ceiling division by 20 with a minimum of one. With 45 apps that gives 3
        // pages, a max of 7.2 and a clamp range of -0.5 to 7.7. A 100-pixel drag moves the target
        // by 0.5 units.
        val maxOrbitScroll = (homePageCount - 1) * 3.6f // 3.6 scroll units per page of 20 apps
        
        renderer.targetHomeScrollX = renderer.targetHomeScrollX.coerceIn(-0.5f, maxOrbitScroll + 0.5f)
    }

    override fun onPinchZoom(scaleFactor: Float) {
        if (renderer.isLockScreenActive) return
        
        // Pinch adjusts the camera's target zoom (zoom = zoom + scaleFactor delta)
        val zoomDelta = (scaleFactor - 1f) * 4f
        // A pinch scale of 1.1 adds 0.4 to the target zoom and 0.9 subtracts 0.4, with the result
        // held between -4 and 2.5.
        renderer.camera.targetZoom = (renderer.camera.targetZoom + zoomDelta).coerceIn(-4.0f, 2.5f)
    }

    override fun onSwipeUp() {
        post {
            onSwipeUpAction?.invoke()
        }
    }

    override fun onSwipeDown() {
        post {
            onSwipeDownAction?.invoke()
        }
    }

    override fun onSingleTap(x: Float, y: Float) {
        // Picking reads renderer state, so it runs on the GL thread, and the callback is posted
        // back to the UI thread. A tap that misses every app gives no haptic and no callback.
        queueEvent {
            val pickedApp = renderer.pickApp(x, y)
            if (pickedApp != null) {
                hapticTick()
                renderer.launchAppWithWarp(pickedApp)
                post {
                    onAppSelected?.invoke(pickedApp)
                }
            }
        }
    }

    /**
     * Unlike a single tap, a double tap launches the picked app without notifying onAppSelected.
     */
    override fun onDoubleTap(x: Float, y: Float) {
        queueEvent {
            val pickedApp = renderer.pickApp(x, y)
            if (pickedApp != null) {
                hapticTick()
                renderer.launchAppWithWarp(pickedApp)
            }
        }
    }

    override fun onLongPress(x: Float, y: Float) {
        queueEvent {
            val pickedApp = renderer.pickApp(x, y)
            if (pickedApp != null) {
                hapticLong()
                renderer.spatialAnimationEngine.inspectApp(pickedApp)
                post {
                    onAppLongPressed?.invoke(pickedApp)
                }
            }
        }
    }

    /**
     * Vibrator may be null from the safe cast, and any exception from vibrating is ignored, so
     * haptics cannot interrupt gesture handling.
     */
    private fun hapticTick() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(25)
            }
        } catch (_: Exception) {}
    }

    private fun hapticLong() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(60)
            }
        } catch (_: Exception) {}
    }
}
