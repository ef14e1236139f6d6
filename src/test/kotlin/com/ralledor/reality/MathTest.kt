/*
 * Checks two parts of the math package. Ray.intersectSphere returns the distance to the first
 * surface ahead, or -1 when there is none. Matrix4f.unproject turns a window point and a depth
 * from 0 to 1 back into a world point, through a lookAt view and a perspective projection.
 */
package com.ralledor.reality

import com.ralledor.reality.math.Matrix4f
import com.ralledor.reality.math.Ray
import com.ralledor.reality.math.Vector3
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MathTest {
    @Test
    fun rayHitsNearestSurfaceAheadAndMissesOtherwise() {
        val ray = Ray(Vector3(0f, 0f, 0f), Vector3(0f, 0f, -2f))
        // The direction is normalised, so t is a distance.
        assertEquals(4f, ray.intersectSphere(Vector3(0f, 0f, -5f), 1f), 1e-4f)
        // From inside, the exit point counts.
        assertEquals(1f, ray.intersectSphere(Vector3(0f, 0f, 0f), 1f), 1e-4f)
        // The sphere at z = 5 is behind the ray, and the one at x = 3 lies 3 units off the ray's
        // line against a radius of 1, so both give exactly -1.
        assertEquals(-1f, ray.intersectSphere(Vector3(0f, 0f, 5f), 1f), 0f)
        assertEquals(-1f, ray.intersectSphere(Vector3(3f, 0f, -5f), 1f), 0f)
    }

    @Test
    fun unprojectMapsScreenPointsBackThroughTheCamera() {
        // The camera sits at the origin looking down -z with +y up, so view space equals world
        // space.
        val view = Matrix4f().lookAt(0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f)
        val projection = Matrix4f().perspective(90f, 1f, 1f, 100f)
        val viewport = intArrayOf(0, 0, 1000, 1000)

        // Depth 0 is the near plane at distance 1 and depth 1 is the far plane at 100, so the
        // screen centre maps to z = -1 and z = -100.
        val centreNear = Matrix4f.unproject(500f, 500f, 0f, view, projection, viewport)!!
        assertEquals(0f, centreNear.x, 1e-4f)
        assertEquals(0f, centreNear.y, 1e-4f)
        assertEquals(-1f, centreNear.z, 1e-4f)

        // Top-right corner on the near plane: with a 90° field of view it sits at (1, 1, -1);
        // screen y grows downward.
        val corner = Matrix4f.unproject(1000f, 0f, 0f, view, projection, viewport)!!
        assertEquals(1f, corner.x, 1e-3f)
        assertEquals(1f, corner.y, 1e-3f)
        assertEquals(-1f, corner.z, 1e-3f)

        val far = Matrix4f.unproject(500f, 500f, 1f, view, projection, viewport)!!
        assertEquals(-100f, far.z, 1e-2f)
    }
}
