package com.ralledor.reality.gestures

/**
 * What GestureEngine reports from the 3D view's touches, in view pixels.
 */
interface GestureListener {
    fun onOrbitDrag(deltaX: Float, deltaY: Float)
    fun onPinchZoom(scaleFactor: Float)
    fun onSwipeUp()
    fun onSwipeDown()
    fun onSingleTap(x: Float, y: Float)
    fun onDoubleTap(x: Float, y: Float)
    fun onLongPress(x: Float, y: Float)
}
