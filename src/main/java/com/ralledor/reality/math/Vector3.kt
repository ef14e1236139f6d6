/*
 * Holds three mutable float components. plus, minus, times and div allocate a new vector and leave
 * both operands unchanged; set overwrites this one and returns it for chaining. length is the
 * square root of the vector's dot product with itself.
 */
package com.ralledor.reality.math

import kotlin.math.sqrt

/**
 * A mutable 3D vector. The operators return new vectors; set changes this one in place.
 */
class Vector3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {

    fun set(x: Float, y: Float, z: Float): Vector3 {
        this.x = x; this.y = y; this.z = z
        return this
    }

    fun set(other: Vector3): Vector3 = set(other.x, other.y, other.z)

    operator fun plus(o: Vector3) = Vector3(x + o.x, y + o.y, z + o.z)

    operator fun minus(o: Vector3) = Vector3(x - o.x, y - o.y, z - o.z)

    operator fun times(s: Float) = Vector3(x * s, y * s, z * s)

    /**
     * Dividing by zero follows float rules, giving infinite or NaN components without any
     * exception.
     */
    operator fun div(s: Float) = Vector3(x / s, y / s, z / s)

    fun dot(o: Vector3): Float = x * o.x + y * o.y + z * o.z

    fun length(): Float = sqrt(dot(this))

    override fun toString() = "Vector3($x, $y, $z)"
}
