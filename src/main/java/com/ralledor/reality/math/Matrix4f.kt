/*
 * Wraps a 4x4 float matrix in the column-major layout that android.opengl.Matrix expects, and
 * every operation delegates to that class. Most methods change this instance and return it for
 * chaining, while times, invert and unproject build new matrices. unproject chains these together:
 * it multiplies projection by view, inverts the product, and maps a screen point back into world
 * space through transform.
 */
package com.ralledor.reality.math

import android.opengl.Matrix

class Matrix4f {

    val data = FloatArray(16)

    init { identity() }

    fun identity(): Matrix4f {
        Matrix.setIdentityM(data, 0); return this
    }

    fun set(other: Matrix4f): Matrix4f {
        System.arraycopy(other.data, 0, data, 0, 16); return this
    }

    fun multiply(rhs: Matrix4f): Matrix4f {
        // multiplyMM gives undefined results when the output overlaps an input, so the product
        // goes to a scratch array before it is copied back.
        val r = FloatArray(16)
        Matrix.multiplyMM(r, 0, data, 0, rhs.data, 0)
        System.arraycopy(r, 0, data, 0, 16)
        return this
    }

    operator fun times(rhs: Matrix4f): Matrix4f {
        val result = Matrix4f()
        Matrix.multiplyMM(result.data, 0, data, 0, rhs.data, 0)
        return result
    }

    fun translate(x: Float, y: Float, z: Float): Matrix4f {
        Matrix.translateM(data, 0, x, y, z); return this
    }

    fun rotate(angleDeg: Float, x: Float, y: Float, z: Float): Matrix4f {
        Matrix.rotateM(data, 0, angleDeg, x, y, z); return this
    }

    fun scale(sx: Float, sy: Float, sz: Float): Matrix4f {
        Matrix.scaleM(data, 0, sx, sy, sz); return this
    }

    fun perspective(fovy: Float, aspect: Float, zNear: Float, zFar: Float): Matrix4f {
        Matrix.perspectiveM(data, 0, fovy, aspect, zNear, zFar); return this
    }

    fun lookAt(
        eyeX: Float, eyeY: Float, eyeZ: Float,
        centerX: Float, centerY: Float, centerZ: Float,
        upX: Float, upY: Float, upZ: Float
    ): Matrix4f {
        Matrix.setLookAtM(data, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ)
        return this
    }

    /**
     * Returns null when the matrix is singular.
     */
    fun invert(): Matrix4f? {
        val inv = Matrix4f()
        val success = Matrix.invertM(inv.data, 0, data, 0)
        return if (success) inv else null
    }

    fun transform(v: Vector3, w: Float = 1f): Vector3 {
        val src = floatArrayOf(v.x, v.y, v.z, w)
        val dst = FloatArray(4)
        Matrix.multiplyMV(dst, 0, data, 0, src, 0)
        // If the resulting w is zero, the coordinates are left undivided rather than becoming
        // infinities.
        val divW = if (dst[3] != 0f) 1f / dst[3] else 1f
        return Vector3(dst[0] * divW, dst[1] * divW, dst[2] * divW)
    }

    companion object {
        fun unproject(
            screenX: Float, screenY: Float, screenZ: Float,
            viewMatrix: Matrix4f, projectionMatrix: Matrix4f,
            viewport: IntArray
        ): Vector3? {
            val vpm = projectionMatrix * viewMatrix
            val inv = vpm.invert() ?: return null

            // NDC coordinates
            val ndcX = (screenX - viewport[0]) / viewport[2] * 2f - 1f
            // Screen Y grows downward, so it is flipped: with viewport 0,0,1080,1920, screenY 0
            // maps to ndcY 1 and screenY 1920 maps to -1.
            val ndcY = (1f - (screenY - viewport[1]) / viewport[3]) * 2f - 1f
            val ndcZ = screenZ * 2f - 1f  // screenZ ∈ [0,1] → NDC ∈ [-1,1]

            return inv.transform(Vector3(ndcX, ndcY, ndcZ))
        }
    }
}
