/*
 * Represents a ray with a unit-length direction and finds where it first hits a sphere.
 */
package com.ralledor.reality.math

import kotlin.math.sqrt

data class Ray(val origin: Vector3, val direction: Vector3) {
    init {
        val len = direction.length()
        // Rescales the passed Vector3 in place, unless its length is near zero or already unit.
        if (len > 0.0001f && (len < 0.999f || len > 1.001f)) {
            direction.x /= len; direction.y /= len; direction.z /= len
        }
    }

    fun intersectSphere(center: Vector3, radius: Float): Float {
        val oc = origin - center
        val a = direction.dot(direction)
        val b = 2f * oc.dot(direction)
        val c = oc.dot(oc) - radius * radius
        val discriminant = b * b - 4 * a * c
        if (discriminant < 0) return -1f
        val sq = sqrt(discriminant)
        val t1 = (-b - sq) / (2f * a)
        val t2 = (-b + sq) / (2f * a)
        // From inside the sphere t1 is negative, so t2 is returned; -1 means a miss or a sphere
        // behind the origin.
        return if (t1 > 0f) t1 else if (t2 > 0f) t2 else -1f
    }
}
