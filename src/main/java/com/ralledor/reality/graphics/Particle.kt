/*
 * Holds one reusable point particle's position, velocity, RGBA color, point size, remaining and
 * total lifetime, and liveness flag.
 */
package com.ralledor.reality.graphics

import com.ralledor.reality.math.Vector3

class Particle(
    var pos: Vector3 = Vector3(0f, 0f, 0f),
    var vel: Vector3 = Vector3(0f, 0f, 0f),
    var colorR: Float = 1f,
    var colorG: Float = 1f,
    var colorB: Float = 1f,
    var colorA: Float = 1f,
    var size: Float = 8f,
    var life: Float = 1f,
    var maxLife: Float = 1f,
    var isAlive: Boolean = false
)
