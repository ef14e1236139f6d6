/*
 * Three z bands whose parallax factor shrinks as depth grows.
 */
package com.ralledor.reality.spatial

enum class DepthLayer(val zMin: Float, val zMax: Float, val parallaxFactor: Float) {
    FOREGROUND(-3.5f, -1.5f, 1.0f),
    MIDGROUND(-6.0f, -3.5f, 0.55f),
    BACKGROUND(-25.0f, -6.0f, 0.18f)
}
