/*
 * Keeps a fixed pool of point particles that drift as ambient fireflies, can be re-fired as short
 * outward bursts, and are drawn in one GL_POINTS call. update ages and moves each particle and
 * recycles expired ones as ambient. It then packs position, color, faded alpha and size into a
 * direct float buffer. render binds that buffer as three client-side attributes and draws with
 * additive blending, so update must run before render each frame.
 */
package com.ralledor.reality.graphics

import android.opengl.GLES20
import com.ralledor.reality.math.Matrix4f
import com.ralledor.reality.math.Vector3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

class ParticleSystem(val maxParticles: Int = 400) {
    private val particles = Array(maxParticles) { Particle() }
    
    // Interleaved vertex attributes per particle: pos(3), color(4), size(1) => 8 floats
    private val vertexData = FloatArray(maxParticles * 8)
    private val vertexBuffer: FloatBuffer

    init {
        // A direct buffer in native order lets GL read the floats straight from client memory in
        // render.
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

        // Initialize ambient particles at random initial life phases
        for (i in particles.indices) {
            resetAmbientParticle(particles[i])
        }
    }

    private fun resetAmbientParticle(p: Particle) {
        // Random star position in a sphere shell around the scene center
        val radius = 2f + Math.random().toFloat() * 8f
        val theta = (Math.random() * Math.PI * 2).toFloat()
        val phi = ((Math.random() - 0.5) * Math.PI).toFloat()

        p.pos.set(
            radius * cos(phi) * sin(theta),
            radius * sin(phi),
            radius * cos(phi) * cos(theta)
        )
        // Gentle random drifting motion vector
        p.vel.set(
            ((Math.random() - 0.5) * 0.04f).toFloat(),
            ((Math.random() - 0.5) * 0.04f).toFloat(),
            ((Math.random() - 0.5) * 0.04f).toFloat()
        )
        // Cyan, purple, or gold fireflies
        val choice = (Math.random() * 3).toInt()
        when (choice) {
            0 -> { p.colorR = 0.0f; p.colorG = 0.95f; p.colorB = 1.0f } // Electric Cyan
            1 -> { p.colorR = 0.7f; p.colorG = 0.3f; p.colorB = 1.0f } // Soft Purple
            else -> { p.colorR = 1.0f; p.colorG = 0.85f; p.colorB = 0.3f } // Gold
        }
        p.colorA = 0.4f + Math.random().toFloat() * 0.5f
        p.size = 6f + Math.random().toFloat() * 12f
        p.maxLife = 5f + Math.random().toFloat() * 10f
        // Life starts at a random point of maxLife, so the pool does not all expire in the same
        // frame.
        p.life = Math.random().toFloat() * p.maxLife
        p.isAlive = true
    }

    /**
     * Re-emits the first [count] particles outward from [origin] in the given color.
     */
    fun triggerBurst(origin: Vector3, count: Int = 120, r: Float = 0f, g: Float = 0.95f, b: Float = 1f) {
        // Particles are taken from the start of the array whatever their state, so a burst
        // overwrites ambient or earlier burst particles. A count above maxParticles re-fires the
        // whole pool.
        var emitted = 0
        for (p in particles) {
            if (emitted >= count) break
                p.pos.set(origin.x, origin.y, origin.z)
                // High outward velocity burst
                val speed = 1.5f + Math.random().toFloat() * 3.5f
                val theta = (Math.random() * Math.PI * 2).toFloat()
                val phi = ((Math.random() - 0.5) * Math.PI).toFloat()
                p.vel.set(
                    speed * cos(phi) * sin(theta),
                    speed * sin(phi),
                    speed * cos(phi) * cos(theta)
                )
                p.colorR = r
                p.colorG = g
                p.colorB = b
                p.colorA = 1.0f
                p.size = 14f + Math.random().toFloat() * 18f
                // Burst lifetimes of 0.8 to 1.4 dt units start full, so the fade-in branch in
                // update covers the first fifth of that span.
                p.maxLife = 0.8f + Math.random().toFloat() * 0.6f
                p.life = p.maxLife
                p.isAlive = true
                emitted++
        }
    }

    fun update(dt: Float) {
        var activeCount = 0
        for (i in particles.indices) {
            val p = particles[i]
            if (p.isAlive) {
                p.life -= dt
                // An expired particle is reset in this same pass, so the vertex written below
                // holds its fresh ambient state.
                if (p.life <= 0f) {
                    // Expired particles, burst ones included, are recycled as ambient particles
                    resetAmbientParticle(p)
                } else {
                    p.pos.x += p.vel.x * dt
                    p.pos.y += p.vel.y * dt
                    p.pos.z += p.vel.z * dt
                }

                // Dynamic fade in/out alpha curves
                val lifeRatio = p.life / p.maxLife
                val alpha = (if (lifeRatio > 0.8f) {
                    (1f - lifeRatio) * 5f // Fade in smoothly
                } else {
                    lifeRatio // Fade out smoothly
                }) * p.colorA

                // Live particles are packed contiguously at activeCount, eight floats each,
                // matching the 32-byte stride in render.
                vertexData[activeCount * 8 + 0] = p.pos.x
                vertexData[activeCount * 8 + 1] = p.pos.y
                vertexData[activeCount * 8 + 2] = p.pos.z
                vertexData[activeCount * 8 + 3] = p.colorR
                vertexData[activeCount * 8 + 4] = p.colorG
                vertexData[activeCount * 8 + 5] = p.colorB
                vertexData[activeCount * 8 + 6] = alpha
                vertexData[activeCount * 8 + 7] = p.size

                activeCount++
            }
        }

        vertexBuffer.position(0)
        vertexBuffer.put(vertexData, 0, activeCount * 8)
        vertexBuffer.position(0)
    }

    /**
     * Issue GL rendering draw calls.
     */
    fun render(shader: ShaderProgram, viewProj: Matrix4f, viewportHeight: Float) {
        shader.use()
        shader.setUniformMatrix4fv("uViewProj", viewProj)
        shader.setUniform1f("uViewportHeight", viewportHeight)

        // Enable Blending (Additive Mode: glBlendFunc(GL_SRC_ALPHA, GL_ONE))
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        // With depth writes off, points drawn earlier never hide later ones, and all overlaps add
        // up under the additive blend.
        GLES20.glDepthMask(false) // Turn off writing to depth buffer

        // Each attribute pointer captures the buffer's current position. Setting positions of 0, 3
        // and 7 floats gives offsets of 0, 12 and 28 bytes into each 32-byte particle.
        vertexBuffer.position(0)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, vertexBuffer) // pos

        vertexBuffer.position(3)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_FLOAT, false, 32, vertexBuffer) // color

        vertexBuffer.position(7)
        GLES20.glEnableVertexAttribArray(2)
        GLES20.glVertexAttribPointer(2, 1, GLES20.GL_FLOAT, false, 32, vertexBuffer) // size

        // Draw all points in the batch buffer
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, maxParticles)

        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)

        // Depth writes and the usual alpha blend function are restored for later draws.
        GLES20.glDepthMask(true) // Reset depth mask
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA) // Reset standard alpha blend
    }
}
