/*
 * Compiles a vertex and a fragment shader, links them into one program and wraps the program id.
 * fromAssets is the only way to get one, and it yields null on any failure instead of throwing.
 * Uniform setters look each name's location up once and cache it, so callers pass plain names
 * every frame. Every call goes through GLES20 and needs the thread that owns the current GL
 * context. use must come before the setters, because glUniform writes to the program currently in
 * use.
 */
package com.ralledor.reality.graphics

import android.content.Context
import android.opengl.GLES20
import android.util.Log
import com.ralledor.reality.math.Matrix4f
import com.ralledor.reality.math.Vector3

/**
 * A linked GLSL program. Attribute locations are bound by name before linking, so the meshes'
 * fixed slots (position 0, then normal/uv or colour/size) reach the right inputs.
 */
class ShaderProgram private constructor(val programId: Int) {
    /**
     * Also caches −1 for names the linked program lacks; GL ignores a glUniform call at location
     * −1, so setting such a uniform has no effect.
     */
    private val uniformLocations = HashMap<String, Int>()

    fun use() {
        GLES20.glUseProgram(programId)
    }

    fun destroy() {
        GLES20.glDeleteProgram(programId)
    }

    private fun location(name: String): Int =
        uniformLocations.getOrPut(name) { GLES20.glGetUniformLocation(programId, name) }

    fun setUniformMatrix4fv(name: String, matrix: Matrix4f) {
        // With transpose false, GL reads matrix.data as column-major, so the array must be laid
        // out that way.
        GLES20.glUniformMatrix4fv(location(name), 1, false, matrix.data, 0)
    }

    fun setUniform1f(name: String, value: Float) {
        GLES20.glUniform1f(location(name), value)
    }

    fun setUniform1i(name: String, value: Int) {
        GLES20.glUniform1i(location(name), value)
    }

    fun setUniform3f(name: String, value: Vector3) {
        GLES20.glUniform3f(location(name), value.x, value.y, value.z)
    }

    companion object {
        private const val TAG = "ShaderProgram"

        /** Attribute names in the order of their locations; each shader declares the ones it uses. */
        private val ATTRIBUTES = mapOf(
            "aPosition" to 0, "aNormal" to 1, "aTexCoord" to 2,
            "aUV" to 1, "aColor" to 1, "aSize" to 2
        )

        /** Reads both sources from assets; null when a file is missing or GL rejects the program. */
        fun fromAssets(context: Context, vertPath: String, fragPath: String): ShaderProgram? {
            // Any exception, such as a missing asset file, is logged with both paths and becomes a
            // null result.
            return try {
                val vertSrc = context.assets.open(vertPath).bufferedReader().use { it.readText() }
                val fragSrc = context.assets.open(fragPath).bufferedReader().use { it.readText() }
                create(vertSrc, fragSrc)
            } catch (e: Exception) {
                Log.e(TAG, "Cannot load $vertPath / $fragPath", e)
                null
            }
        }

        private fun create(vertSrc: String, fragSrc: String): ShaderProgram? {
            // compile has already logged GL's info log when it returns null, so this only stops.
            val vs = compile(GLES20.GL_VERTEX_SHADER, vertSrc) ?: return null
            val fs = compile(GLES20.GL_FRAGMENT_SHADER, fragSrc) ?: return null
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            // Binding happens before linking, where it takes effect. A plain substring check
            // decides which names are bound, so aNormal, aUV and aColor can share location 1
            // across different shaders.
            for ((name, loc) in ATTRIBUTES) {
                if (vertSrc.contains(name)) GLES20.glBindAttribLocation(program, loc, name)
            }
            GLES20.glLinkProgram(program)
            // Deleting the shaders right after linking is allowed: GL only marks them and frees
            // them when the program they are attached to is deleted.
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            // A failed link deletes the program so no id is kept, and the caller receives null.
            if (status[0] == 0) {
                Log.e(TAG, "Link failed: ${GLES20.glGetProgramInfoLog(program)}")
                GLES20.glDeleteProgram(program)
                return null
            }
            return ShaderProgram(program)
        }

        /**
         * Returns the shader id, or null after logging and deleting the shader if compilation
         * failed.
         */
        private fun compile(type: Int, source: String): Int? {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                Log.e(TAG, "Compile failed: ${GLES20.glGetShaderInfoLog(shader)}")
                GLES20.glDeleteShader(shader)
                return null
            }
            return shader
        }
    }
}
