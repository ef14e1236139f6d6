/*
 * Generates vertex and index lists for a UV sphere, a flat quad, a flat-shaded octahedron and an
 * inside-facing cube, and build packs each into direct buffers for Mesh. Every vertex is eight
 * floats, so the index of the next vertex is the float count divided by eight. Indices are 16-bit
 * shorts, which caps how many vertices one mesh can address.
 */
package com.ralledor.reality.graphics

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Builds Mesh geometry in Mesh's interleaved layout: pos(3), normal(3), uv(2) per vertex.
 */
object MeshFactory {

    /**
     * Rings run from the top pole (phi 0, y = radius) to the bottom (phi π). Each ring has slices
     * + 1 vertices, so the last one repeats the first position with u = 1 and the texture seam
     * closes. With stacks 2 and slices 4 that is 3 × 5 = 15 vertices. Normals are the unit
     * direction before it is scaled by radius.
     */
    fun createSphere(radius: Float, stacks: Int, slices: Int): Mesh {
        val vertices = ArrayList<Float>()
        for (i in 0..stacks) {
            val phi = PI.toFloat() * i / stacks
            for (j in 0..slices) {
                val theta = 2f * PI.toFloat() * j / slices
                val nx = sin(phi) * cos(theta)
                val ny = cos(phi)
                val nz = sin(phi) * sin(theta)
                vertices += listOf(nx * radius, ny * radius, nz * radius, nx, ny, nz, j.toFloat() / slices, i.toFloat() / stacks)
            }
        }
        val indices = ArrayList<Short>()
        for (i in 0 until stacks) {
            for (j in 0 until slices) {
                // a is column j on ring i and b the same column on ring i + 1; the two triangles
                // fill the patch between columns j and j + 1. Example: slices 4, i 1, j 0 gives a
                // 5, b 10, so the triangles are (5, 10, 6) and (6, 10, 11). (stacks + 1)(slices +
                // 1) must stay within the short range, or toShort wraps.
                val a = i * (slices + 1) + j
                val b = a + slices + 1
                indices += listOf(a, b, a + 1, a + 1, b, b + 1).map { it.toShort() }
            }
        }
        return build(vertices, indices)
    }

    /** A w × h quad in the XY plane facing +Z, centred on the origin. */
    fun createQuad(w: Float, h: Float): Mesh {
        // Half extents centre the quad; v is 0 on the top edge and 1 on the bottom, matching a
        // bitmap whose first row is its top.
        val x = w / 2f
        val y = h / 2f
        val vertices = listOf(
            -x, -y, 0f, 0f, 0f, 1f, 0f, 1f,
            x, -y, 0f, 0f, 0f, 1f, 1f, 1f,
            x, y, 0f, 0f, 0f, 1f, 1f, 0f,
            -x, y, 0f, 0f, 0f, 1f, 0f, 0f
        )
        return build(vertices, listOf<Short>(0, 1, 2, 0, 2, 3))
    }

    /** Eight flat-shaded faces around six tips at ±size on each axis. */
    fun createOctahedron(size: Float): Mesh {
        val tips = arrayOf(
            floatArrayOf(size, 0f, 0f), floatArrayOf(-size, 0f, 0f),
            floatArrayOf(0f, size, 0f), floatArrayOf(0f, -size, 0f),
            floatArrayOf(0f, 0f, size), floatArrayOf(0f, 0f, -size)
        )
        val faces = arrayOf(
            intArrayOf(0, 2, 4), intArrayOf(4, 2, 1), intArrayOf(1, 2, 5), intArrayOf(5, 2, 0),
            intArrayOf(4, 3, 0), intArrayOf(1, 3, 4), intArrayOf(5, 3, 1), intArrayOf(0, 3, 5)
        )
        val vertices = ArrayList<Float>()
        val indices = ArrayList<Short>()
        val uvs = arrayOf(floatArrayOf(0.5f, 0f), floatArrayOf(0f, 1f), floatArrayOf(1f, 1f))
        for (face in faces) {
            // c is the sum of the face's three tips, e.g. (size, size, size) for face (0, 2, 4),
            // normalised to about (0.577, 0.577, 0.577). Every corner of the face gets that
            // normal, so each face lights flat. Corners are never shared: each face appends three
            // new vertices, 24 in all.
            val c = FloatArray(3) { k -> face.sumOf { tips[it][k].toDouble() }.toFloat() }
            val len = sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2])
            face.forEachIndexed { n, t ->
                indices += (vertices.size / 8).toShort()
                vertices += listOf(tips[t][0], tips[t][1], tips[t][2], c[0] / len, c[1] / len, c[2] / len, uvs[n][0], uvs[n][1])
            }
        }
        return build(vertices, indices)
    }

    /** A unit cube seen from inside: its faces wind inward, and each vertex's normal points to the centre. */
    fun createSkyboxCube(): Mesh {
        val vertices = ArrayList<Float>()
        for (x in listOf(-1f, 1f)) for (y in listOf(-1f, 1f)) for (z in listOf(-1f, 1f)) {
            // 1/√3 makes the inward normal (−x, −y, −z) unit length; u and v come from x and y
            // alone, so they ignore z.
            val n = 1f / sqrt(3f)
            vertices += listOf(x, y, z, -x * n, -y * n, -z * n, (x + 1f) / 2f, (y + 1f) / 2f)
        }
        // Corner index = 4·xi + 2·yi + zi; two triangles a face, wound to face the inside.
        val indices = listOf(
            0, 1, 3, 0, 3, 2, // x = -1
            4, 6, 7, 4, 7, 5, // x = +1
            0, 4, 5, 0, 5, 1, // y = -1
            2, 3, 7, 2, 7, 6, // y = +1
            0, 2, 6, 0, 6, 4, // z = -1
            1, 5, 7, 1, 7, 3  // z = +1
        ).map { it.toShort() }
        return build(vertices, indices)
    }

    /**
     * GL reads vertex data from memory outside the Java heap in the device's byte order, hence
     * direct native-order buffers of 4 bytes per float and 2 per short. Position is reset to 0
     * after put so reading starts at the first element; the index count is what a draw call needs.
     */
    private fun build(vertices: List<Float>, indices: List<Short>): Mesh {
        val vb = ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        vb.put(vertices.toFloatArray()).position(0)
        val ib = ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        ib.put(indices.toShortArray()).position(0)
        return Mesh(vb, ib, indices.size)
    }
}
