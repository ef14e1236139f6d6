/*
 * Runs a 2D sandbox where icon bodies, keyed by id in snapshot state, float, bounce off walls and
 * collide. syncBodies mirrors the caller's layout into bodies and their home positions, and
 * activateZeroGravity gives each body an outward kick. The drag callbacks let a finger hold or
 * fling one body. Each frame the caller passes elapsed seconds and a tilt vector to step. While
 * isResettingToHome is set, step springs bodies home; otherwise it applies tilt gravity or an idle
 * drift, clamps bodies to the bounds and separates overlapping pairs.
 */
package com.ralledor.reality.physics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class LauncherGravityEngine {

    val bodies = mutableStateMapOf<String, GravityBodyState>()
    var isGravityActive by mutableStateOf(false)
    var isResettingToHome by mutableStateOf(false)
    var draggedBodyId: String? by mutableStateOf(null)

    /**
     * Play area in pixels: x stays in [radius, boundsWidth - radius] and y in [topBound + radius,
     * bottomBound - radius].
     */
    var boundsWidth: Float = 1080f
    var boundsHeight: Float = 2400f
    var topBound: Float = 200f
    var bottomBound: Float = 2200f

    /**
     * Items are (id, (x, y)) pairs, and ids missing from items are dropped. New ids start at rest
     * at home. Existing bodies get a new home but are moved onto it only while the sandbox is
     * idle, so a layout change never teleports a floating body.
     */
    fun syncBodies(items: List<Pair<String, Pair<Float, Float>>>, radiusPx: Float = 80f) {
        val alive = items.map { it.first }.toSet()
        (bodies.keys - alive).forEach { bodies.remove(it) }
        items.forEach { (id, pos) ->
            val existing = bodies[id]
            if (existing == null) {
                bodies[id] = GravityBodyState(
                    id = id,
                    initialX = pos.first,
                    initialY = pos.second,
                    homeX = pos.first,
                    homeY = pos.second,
                    radius = radiusPx
                )
            } else {
                existing.homeX = pos.first
                existing.homeY = pos.second
                if (!isGravityActive && !isResettingToHome) {
                    existing.x = pos.first
                    existing.y = pos.second
                    existing.vx = 0f
                    existing.vy = 0f
                    existing.rotation = 0f
                }
            }
        }
    }

    fun activateZeroGravity() {
        // Returns early only when already floating and not resetting, so a call during a shake
        // reset cancels the spring-back and kicks again.
        if (isGravityActive && !isResettingToHome) return
        isGravityActive = true
        isResettingToHome = false
        var index = 0
        val random = Random()
        val total = bodies.size.coerceAtLeast(1)
        bodies.values.forEach { body ->
            val kick = 350f + random.nextFloat() * 400f
            // Spreads bodies around a circle in map order: with 4 bodies, index 1 gives cos(pi/2)
            // = 0, so it gets no sideways push, and index 2 gets -kick.
            body.vx = cos((index.toFloat() / total) * 2f * PI.toFloat()) * kick
            body.vy = -500f - random.nextFloat() * 500f
            body.angularVelocity = (random.nextFloat() - 0.5f) * 240f
            index++
        }
    }

    fun onBodyDragStart(id: String) {
        draggedBodyId = id
        val body = bodies[id] ?: return
        body.vx = 0f
        body.vy = 0f
        body.angularVelocity = 0f
    }

    fun onBodyDrag(id: String, deltaX: Float, deltaY: Float) {
        val body = bodies[id] ?: return
        body.x = (body.x + deltaX).coerceIn(body.radius, boundsWidth - body.radius)
        body.y = (body.y + deltaY).coerceIn(topBound + body.radius, bottomBound - body.radius)
        // Treats each delta as one 16 ms frame, so an 8 px delta gives 500 px/s; step's collision
        // pass uses this while the body is held.
        body.vx = deltaX / 0.016f
        body.vy = deltaY / 0.016f
    }

    fun onBodyDragEnd(id: String, flingVx: Float, flingVy: Float) {
        // Clears the drag only for the same id, so an end event for another body leaves the
        // current drag alone.
        if (draggedBodyId == id) draggedBodyId = null
        val body = bodies[id] ?: return
        body.vx = flingVx.coerceIn(-3000f, 3000f)
        body.vy = flingVy.coerceIn(-3000f, 3000f)
        // Spin is a tenth of the horizontal fling: flingVx 2000 gives 200.
        body.angularVelocity = (flingVx * 0.1f).coerceIn(-450f, 450f)
    }

    fun resetToHome() {
        isGravityActive = false
        isResettingToHome = false
        draggedBodyId = null
        bodies.values.forEach { body ->
            body.x = body.homeX
            body.y = body.homeY
            body.vx = 0f
            body.vy = 0f
            body.rotation = 0f
            body.angularVelocity = 0f
        }
    }

    fun triggerShakeReset() {
        if (!isGravityActive) return
        // Only sets the flag; step does the spring-back over later frames.
        isResettingToHome = true
    }

    // Same as step.
    fun update(dtSec: Float, gravityX: Float, gravityY: Float) {
        step(dtSec, gravityX, gravityY)
    }

    fun step(dtSec: Float, gravityX: Float, gravityY: Float) {
        // Clamped to 1–33 ms, so a 0.1 s stall integrates as 0.033 s.
        val dt = dtSec.coerceIn(0.001f, 0.033f)
        if (bodies.isEmpty()) return

        if (isResettingToHome) {
            var allHome = true
            bodies.values.forEach { body ->
                val dx = body.x - body.homeX
                val dy = body.y - body.homeY
                val dist = sqrt(dx * dx + dy * dy)
                // A body is still away if more than 3 px off, faster than 5 px/s on either axis,
                // or rotated past 1.
                if (dist > 3f || abs(body.vx) > 5f || abs(body.vy) > 5f || abs(body.rotation) > 1f) {
                    allHome = false
                    val springK = 220f
                    val damping = 16f
                    // Damped spring: with dx 100 and vx 0, ax is -22000, so at dt 0.016 vx becomes
                    // -352 and x moves about -5.6 px.
                    val ax = -springK * dx - damping * body.vx
                    val ay = -springK * dy - damping * body.vy
                    body.vx += ax * dt
                    body.vy += ay * dt
                    body.x += body.vx * dt
                    body.y += body.vy * dt
                    // Eases rotation 20% of the way to zero each frame, whatever dt is.
                    body.rotation += (0f - body.rotation) * 0.2f
                } else {
                    body.x = body.homeX
                    body.y = body.homeY
                    body.vx = 0f
                    body.vy = 0f
                    body.rotation = 0f
                }
            }
            // Both flags clear together, which returns the engine to idle so syncBodies again
            // places bodies directly.
            if (allHome) {
                isResettingToHome = false
                isGravityActive = false
            }
            return
        }

        if (!isGravityActive) return
        driftTime += dt
        // Tilt under 0.15 on both axes counts as flat, and bodies then wander under a slow sine
        // push. Otherwise tilt is scaled by 2200, so gravityY 0.5 gives 1100 px/s² toward larger
        // y.
        val applyDrift = abs(gravityX) < 0.15f && abs(gravityY) < 0.15f
        val driftX = if (applyDrift) sin(driftTime * 1.6f) * 120f else 0f
        val driftY = if (applyDrift) cos(driftTime * 1.3f) * 100f else 0f
        val ax = if (applyDrift) driftX else gravityX * 2200f
        val ay = if (applyDrift) driftY else gravityY * 2200f
        // Applied once per frame, so the effective damping depends on frame rate.
        val linearDamp = 0.992f
        val angularDamp = 0.96f

        val list = bodies.values.toList()
        list.forEach { body ->
            if (body.id == draggedBodyId) return@forEach
            body.vx = (body.vx + ax * dt) * linearDamp
            body.vy = (body.vy + ay * dt) * linearDamp
            body.x += body.vx * dt
            body.y += body.vy * dt
            body.rotation += body.angularVelocity * dt
            body.angularVelocity *= angularDamp

            val minX = body.radius
            val maxX = boundsWidth - body.radius
            val minY = topBound + body.radius
            val maxY = bottomBound - body.radius
            when {
                // Wall hits reflect the crossing speed at 70% and turn part of the along-wall
                // speed into spin. The top wall adds no spin.
                body.x < minX -> { body.x = minX; body.vx = -body.vx * 0.7f; body.angularVelocity += body.vy * 0.05f }
                body.x > maxX -> { body.x = maxX; body.vx = -body.vx * 0.7f; body.angularVelocity -= body.vy * 0.05f }
            }
            when {
                body.y < minY -> { body.y = minY; body.vy = -body.vy * 0.7f }
                body.y > maxY -> { body.y = maxY; body.vy = -body.vy * 0.7f; body.angularVelocity += body.vx * 0.05f }
            }
        }

        for (i in list.indices) {
            val a = list[i]
            for (j in i + 1 until list.size) {
                val b = list[j]
                val dx = b.x - a.x
                val dy = b.y - a.y
                val distSq = dx * dx + dy * dy
                val minDist = a.radius + b.radius
                // Overlapping pairs are pushed apart equally along the center line. Coincident
                // centers are skipped to avoid dividing by zero.
                if (distSq < minDist * minDist && distSq > 0.0001f) {
                    val dist = sqrt(distSq)
                    val nx = dx / dist
                    val ny = dy / dist
                    val overlap = (minDist - dist)
                    a.x -= nx * overlap * 0.5f
                    a.y -= ny * overlap * 0.5f
                    b.x += nx * overlap * 0.5f
                    b.y += ny * overlap * 0.5f
                    val relVx = b.vx - a.vx
                    val relVy = b.vy - a.vy
                    val relNorm = relVx * nx + relVy * ny
                    if (relNorm < 0f) {
                        val restitution = 0.7f
                        // Equal-mass bounce applied only when the bodies approach: closing at 200
                        // gives impulse 170, so they separate at 140.
                        val impulse = -(1f + restitution) * relNorm * 0.5f
                        a.vx -= impulse * nx
                        a.vy -= impulse * ny
                        b.vx += impulse * nx
                        b.vy += impulse * ny
                        // Tangential relative speed spins the two bodies in opposite directions.
                        val spin = (relVy * nx - relVx * ny) * 0.08f
                        a.angularVelocity -= spin
                        b.angularVelocity += spin
                    }
                }
            }
        }
    }

    /**
     * Advances only while floating and is never reset, so the drift phase continues from where it
     * stopped.
     */
    private var driftTime = 0f
}
