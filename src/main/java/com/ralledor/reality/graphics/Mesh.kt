/*
 * Uploads an interleaved vertex array and a 16-bit index array into two GL buffer objects, then
 * draws them as indexed triangles. initialize creates and fills both buffers, and isInitialized
 * guards it so render can call it lazily on first use. destroy deletes the buffers and clears the
 * flag, so a later render uploads them again. Every call needs a current GL context.
 */
package com.ralledor.reality.graphics

import android.opengl.GLES20
import java.nio.FloatBuffer
import java.nio.ShortBuffer

class Mesh(
    val vertexBuffer: FloatBuffer,
    val indexBuffer: ShortBuffer,
    val indexCount: Int,
    val strideBytes: Int = 32 // 8 floats per vertex (pos:3 + norm:3 + uv:2) = 32 bytes
) {
    private var vboId = 0
    private var iboId = 0
    private var isInitialized = false

    fun initialize() {
        if (isInitialized) return
        val buffers = IntArray(2)
        GLES20.glGenBuffers(2, buffers, 0)
        vboId = buffers[0]
        iboId = buffers[1]

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId)
        // Byte sizes come from buffer capacity, at 4 bytes per float here and 2 per short below,
        // so the whole backing buffer is uploaded whatever indexCount is.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW)

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, iboId)
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        isInitialized = true
    }

    /**
     * A location below zero skips that attribute, so shaders without normals or UVs can pass -1.
     * Offsets of 0, 12 and 24 bytes match the pos, normal and uv layout inside each
     * strideBytes-wide vertex.
     */
    fun render(posAttrLoc: Int = 0, normalAttrLoc: Int = 1, uvAttrLoc: Int = 2) {
        if (!isInitialized) initialize()

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId)

        if (posAttrLoc >= 0) {
            GLES20.glEnableVertexAttribArray(posAttrLoc)
            GLES20.glVertexAttribPointer(posAttrLoc, 3, GLES20.GL_FLOAT, false, strideBytes, 0)
        }

        if (normalAttrLoc >= 0) {
            GLES20.glEnableVertexAttribArray(normalAttrLoc)
            GLES20.glVertexAttribPointer(normalAttrLoc, 3, GLES20.GL_FLOAT, false, strideBytes, 12)
        }

        if (uvAttrLoc >= 0) {
            GLES20.glEnableVertexAttribArray(uvAttrLoc)
            GLES20.glVertexAttribPointer(uvAttrLoc, 2, GLES20.GL_FLOAT, false, strideBytes, 24)
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, iboId)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)

        if (posAttrLoc >= 0) GLES20.glDisableVertexAttribArray(posAttrLoc)
        if (normalAttrLoc >= 0) GLES20.glDisableVertexAttribArray(normalAttrLoc)
        if (uvAttrLoc >= 0) GLES20.glDisableVertexAttribArray(uvAttrLoc)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    fun destroy() {
        if (isInitialized) {
            GLES20.glDeleteBuffers(2, intArrayOf(vboId, iboId), 0)
            isInitialized = false
        }
    }
}
