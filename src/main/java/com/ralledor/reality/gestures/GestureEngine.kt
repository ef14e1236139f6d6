package com.ralledor.reality.gestures

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import kotlin.math.abs

/**
 * Turns the 3D view's touches into listener calls: a mostly vertical fling is a swipe up or down,
 * a one-finger drag orbits, two fingers pinch, and taps and long presses pass their point.
 */
class GestureEngine(context: Context, private val listener: GestureListener) {

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            listener.onPinchZoom(detector.scaleFactor)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener.onSingleTap(e.x, e.y)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            listener.onDoubleTap(e.x, e.y)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            listener.onLongPress(e.x, e.y)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scaleDetector.isInProgress || e2.pointerCount > 1) return false
            // distanceX is last minus current position, so the finger's own movement is its negative.
            listener.onOrbitDrag(-distanceX, -distanceY)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val start = e1 ?: return false
            val dy = e2.y - start.y
            if (abs(dy) < SWIPE_MIN_DISTANCE || abs(dy) < abs(e2.x - start.x) || abs(velocityY) < SWIPE_MIN_VELOCITY) return false
            if (dy < 0) listener.onSwipeUp() else listener.onSwipeDown()
            return true
        }
    })

    fun onTouchEvent(event: MotionEvent): Boolean {
        val scaled = scaleDetector.onTouchEvent(event)
        val gestured = gestureDetector.onTouchEvent(event)
        return scaled || gestured
    }

    private companion object {
        const val SWIPE_MIN_DISTANCE = 120f
        const val SWIPE_MIN_VELOCITY = 200f
    }
}
