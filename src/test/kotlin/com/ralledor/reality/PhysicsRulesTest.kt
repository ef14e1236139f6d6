/*
 * Checks the numeric rules of the physics, sensor, camera, particle and animation code by feeding
 * exact inputs and comparing the results with hand-traced values. The gravity tests build a
 * LauncherGravityEngine with floating, which syncs named bodies, switches to zero gravity and
 * clears their motion. They then advance it in 0.016 s steps under a chosen gravity direction.
 * Sensor tests push synthetic SensorEvents straight into a GyroscopeController, and the remaining
 * tests run MotionEngine, ParallaxCamera, DepthLayerManager and SpatialAnimationEngine over fixed
 * frame times.
 */
package com.ralledor.reality

import android.content.Context
import android.hardware.Sensor
import androidx.test.core.app.ApplicationProvider
import com.ralledor.reality.graphics.*
import com.ralledor.reality.math.Vector3
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.physics.*
import com.ralledor.reality.spatial.*
import com.ralledor.reality.spatial.AnimationState.*
import kotlin.math.hypot
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PhysicsRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds one event per repetition for a fresh shadow sensor of the given type and hands it
     * straight to onSensorChanged, bypassing SensorManager; repeated feeds let smoothed values
     * settle.
     */
    private fun GyroscopeController.feed(type: Int, x: Float, y: Float, z: Float, times: Int = 1) = repeat(times) {
        onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
            .setValues(floatArrayOf(x, y, z)).build())
    }

    /** Bodies b0, b1... floating at rest. */
    private fun floating(vararg at: Pair<Float, Float>) = LauncherGravityEngine().apply {
        syncBodies(at.mapIndexed { i, p -> "b$i" to p })
        activateZeroGravity()
        // Velocities are cleared after activation so that each test sets its own.
        bodies.values.forEach { it.vx = 0f; it.vy = 0f; it.angularVelocity = 0f }
    }
    private fun LauncherGravityEngine.b(i: Int) = bodies.getValue("b$i")
    /**
     * Each step is 16 ms, and the gravity direction defaults to (0, 1).
     */
    private fun LauncherGravityEngine.tick(gx: Float = 0f, gy: Float = 1f) = step(0.016f, gx, gy)
    private val ACC = Sensor.TYPE_ACCELEROMETER

    @Test
    fun wallsBounceWithRestitutionAndOverlappingBodiesSeparate() {
        // Full tilt down (no drift) adds 35.2 to vy per step; damping is 0.992.
        val e = floating(990f to 1000f, 90f to 1500f, 540f to 2110f)
        // Trace for b0: vx 1000 is damped to 992 and moves x by 15.9 to about 1005.9, past the
        // right limit of 1000. So x is clamped to 1000 and vx reverses at 0.7 of 992, giving
        // -694.4. b1 mirrors this at the left limit of 80. b2 gains 35.2 to reach 1035.2, is
        // damped to 1026.9, hits the floor at 2120 and reverses to -718.8.
        e.b(0).vx = 1000f; e.b(1).vx = -1000f; e.b(2).vy = 1000f
        e.tick()
        assertEquals(listOf(1000f, -694.4f, 80f, 694.4f, 2120f, -718.8f),
            listOf(e.b(0).x, e.b(0).vx, e.b(1).x, e.b(1).vx, e.b(2).y, e.b(2).vy).map { Math.round(it * 10) / 10f })

        // Overlapping bodies end a diameter apart; bodies moving together bounce apart.
        val p = floating(500f to 1000f, 540f to 1000f)
        // The bodies start 40 apart against a required 160. After damping each moves at 99.2, so
        // the closing speed of 198.4 becomes a separating speed of 0.7 times that.
        p.b(0).vx = 100f; p.b(1).vx = -100f
        p.tick()
        assertEquals(160f, hypot(p.b(1).x - p.b(0).x, p.b(1).y - p.b(0).y), 1e-3f)
        assertEquals(0.7f * 198.4f, p.b(1).vx - p.b(0).vx, 1e-2f)
    }

    @Test
    fun draggedBodyHoldsUntilReleasedAndShakeSpringsEveryBodyHome() {
        val e = floating(300f to 800f, 800f to 1600f)
        val held = e.b(0)
        e.onBodyDragStart("b0")
        // The drag target x = 5000 is held at the right limit of 1000, and the held body ignores
        // gravity over the five steps.
        e.onBodyDrag("b0", 5000f, 0f)
        repeat(5) { e.tick() }
        assertEquals(1000f to 800f, held.x to held.y)
        // A release naming a different body leaves the drag in place.
        e.onBodyDragEnd("b1", 0f, 0f)
        assertEquals("b0", e.draggedBodyId)
        // The release velocity of -9000 is applied as vx -3000 with spin -450, and the body moves
        // freely from the next step.
        e.onBodyDragEnd("b0", -9000f, 0f)
        assertEquals(Triple(null, -3000f, -450f), Triple(e.draggedBodyId, held.vx, held.angularVelocity))
        e.tick()
        assertTrue(held.x < 1000f)

        // Twenty steps with sideways and upward gravity move the bodies away from home before the
        // shake.
        repeat(20) { e.tick(0.5f, -1f) }
        e.triggerShakeReset()
        assertTrue(e.isResettingToHome)
        var steps = 0
        // The loop is capped at 1000 steps, so a reset that never ends fails the test instead of
        // hanging it.
        while (e.isResettingToHome && steps++ < 1000) e.tick(1f)
        assertFalse(e.isResettingToHome || e.isGravityActive)
        // After the reset, each body is back at its synced position with no velocity or rotation.
        assertEquals(listOf(300f, 800f, 0f, 0f, 0f, 800f, 1600f, 0f, 0f, 0f),
            listOf(e.b(0), e.b(1)).flatMap { listOf(it.x, it.y, it.vx, it.vy, it.rotation) })

        // Not floating: a shake does nothing and step moves nothing.
        e.triggerShakeReset()
        e.tick(1f)
        assertFalse(e.isResettingToHome)
        assertEquals(300f, held.x, 0f)
    }

    @Test
    fun physicsBodySpringsTowardItsTargetSlowerWhenHeavier() {
        // A zero float amplitude removes the idle bobbing, so the position follows the spring
        // alone.
        fun body(mass: Float) = PhysicsBody(targetPosition = Vector3(1f, 2f, -3f), mass = mass).apply { floatAmplitude = 0f }
        val light = body(1f)
        val heavy = body(2f)
        light.update(1f / 60f, 0f)
        heavy.update(1f / 60f, 0f)
        // One 60 fps step: 0.12 of the gap over mass, then 0.88 damping.
        assertEquals(0.2112f, light.position.y, 1e-5f)
        assertEquals(0.1056f, heavy.position.y, 1e-5f)
        // 400 more steps at 60 fps bring the light body within 0.001 of its target.
        repeat(400) { light.update(1f / 60f, it / 60f) }
        assertEquals(0f, hypot(hypot(light.position.x - 1f, light.position.y - 2f), light.position.z + 3f), 1e-3f)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun particleBurstFliesOutThenRecyclesAsAmbient() {
        val ps = ParticleSystem(20)
        // The pool is private, so it is read by reflection; the burst fills the first five slots.
        val pool = ParticleSystem::class.java.getDeclaredField("particles").apply { isAccessible = true }.get(ps) as Array<Particle>
        ps.triggerBurst(Vector3(1f, 2f, 3f), 5, 0.1f, 0.2f, 0.3f)
        pool.take(5).forEach {
            assertEquals(listOf(1f, 2f, 3f, 0.1f, 0.2f, 0.3f, 1f), listOf(it.pos.x, it.pos.y, it.pos.z, it.colorR, it.colorG, it.colorB, it.colorA))
            // Each burst particle starts at the burst point in the burst colour at full alpha,
            // with its full life between 0.8 and 1.4 s.
            assertTrue(it.maxLife in 0.8f..1.4f && it.life == it.maxLife)
        }
        ps.update(0.1f)
        // After 0.1 s every burst particle is 0.15 to 0.5 units from the point, so its speed lies
        // between about 1.5 and 5 units per second.
        pool.take(5).forEach { assertTrue(hypot(hypot(it.pos.x - 1f, it.pos.y - 2f), it.pos.z - 3f) in 0.149f..0.501f) }
        // 1.5 s is longer than the longest burst life of 1.4 s. So every burst particle has
        // expired and been respawned as an ambient one: long-lived, semi-transparent and not in
        // the burst colour.
        ps.update(1.5f)
        assertTrue(pool.all { it.isAlive && it.maxLife >= 5f && it.colorA in 0.4f..0.9f && it.colorR != 0.1f })
        // A burst of 100 on a pool of 20 takes every slot, and no ambient life is left afterwards.
        ps.triggerBurst(Vector3(), 100)
        assertTrue(pool.all { it.maxLife <= 1.4f })
    }

    @Test
    fun accelerometerTiltDrivesMotionWhichDecaysWhenDisabled() {
        val gyro = GyroscopeController(ctx)
        // 4.9 m/s² on x is half a g; 4.5 on y is the upright rest point.
        gyro.feed(ACC, 4.9f, 4.5f, 9.8f)
        // One reading moves tiltX 0.04 toward its target, and y at its rest point leaves tiltY at
        // 0.
        assertEquals(0.04f to 0f, gyro.tiltX to gyro.tiltY)
        // 300 extreme readings let the smoothed values settle. Tilt is clamped to ±1.2, and a z
        // reading of 19.6 settles linearDepthAccel at 9.8.
        gyro.feed(ACC, 40f, -40f, 19.6f, 300)
        assertEquals(listOf(1.2f, -1.2f, 9.8f), listOf(gyro.tiltX, gyro.tiltY, gyro.linearDepthAccel).map { Math.round(it * 1e3f) / 1e3f })
        gyro.feed(Sensor.TYPE_GYROSCOPE, 1f, 2f, 0f)
        assertEquals(0.6f to 0.3f, gyro.gyroVelocityX to gyro.gyroVelocityY)

        val motion = MotionEngine(ctx).apply { sensitivity = 0.8f }
        // This reading settles the x tilt at 0.5, so with a sensitivity of 0.8 spatialTiltX
        // settles at 0.4.
        motion.gyroController.feed(ACC, 4.9f, 13.3f, 19.6f, 300)
        repeat(1000) { motion.update(1f / 60f) }
        assertEquals(0.4f, motion.spatialTiltX, 1e-3f)
        // 9.8 × 0.08 × 0.8 is over the 0.6 cap.
        assertEquals(0.6f, motion.depthPulse, 1e-3f)
        // While disabled, each update shrinks every output by a factor of 0.9 instead of following
        // the sensor.
        motion.isEnabled = false
        val before = listOf(motion.spatialTiltX, motion.spatialTiltY, motion.depthPulse)
        motion.update(1f / 60f)
        assertEquals(before.map { it * 0.9f }, listOf(motion.spatialTiltX, motion.spatialTiltY, motion.depthPulse))
    }

    @Test
    fun cameraViewProjectionIsProjectionTimesViewAndDepthBandsScaleParallax() {
        val motion = MotionEngine(ctx)
        // Both axes settle at a tilt of 0.5, since 9.4 is 4.9 above the rest point of 4.5.
        motion.gyroController.feed(ACC, 4.9f, 9.4f, 9.8f, 300)
        repeat(1000) { motion.update(1f / 60f) }
        val cam = ParallaxCamera()
        cam.setViewport(1000, 2000)
        cam.update(motion, 0.016f)
        assertArrayEquals((cam.projectionMatrix * cam.viewMatrix).data, cam.viewProjectionMatrix.data, 1e-6f)
        // Camera x follows the tilt at a factor of 0.85.
        assertEquals(0.5f * 0.85f, cam.position.x, 1e-3f)
        // The look-at target lands mid-screen.
        val centre = cam.viewProjectionMatrix.transform(cam.target)
        assertEquals(0f, hypot(centre.x, centre.y), 1e-4f)
        // A zero-height viewport must not leave infinite or NaN entries in the projection.
        cam.setViewport(1000, 0)
        assertTrue(cam.projectionMatrix.data.all { it.isFinite() })

        val layers = DepthLayerManager()
        val fg = layers.getParallaxOffset(-1f, motion)
        assertEquals(-0.2f, fg.x, 1e-3f)
        assertEquals(0.15f, fg.y, 1e-3f)
        // Offsets scale by depth band: depths from 0 to -3.5 get the full foreground offset, -3.6
        // to -6 get 0.55 of it, and -6.1 and deeper get 0.18.
        val factors = listOf(0f, -3.5f, -3.6f, -6f, -6.1f, -40f).map { layers.getParallaxOffset(it, motion).x / fg.x }
        assertArrayEquals(floatArrayOf(1f, 1f, 0.55f, 0.55f, 0.18f, 0.18f), factors.toFloatArray(), 1e-5f)
    }

    @Test
    fun animationsEndInIdleAndCallBackOnce() {
        val cam = ParallaxCamera()
        val anim = SpatialAnimationEngine(cam, ParticleSystem(50))
        // Genesis lasts more than 1 s and less than 1.5 s. Halfway through, the cinematic zoom is
        // -5.28, and at the end it returns to 0 with the state IDLE.
        anim.triggerGenesis()
        anim.update(0.5f)
        assertEquals(-5.28f, cam.cinematicZoom, 1e-5f)
        anim.update(0.5f)
        assertEquals(GENESIS, anim.state)
        anim.update(0.5f)
        assertEquals(IDLE to 0f, anim.state to cam.cinematicZoom)

        val app = App3DObject("com.a", "com.a.Main", "A")
        val launched = mutableListOf<App3DObject>()
        anim.triggerWarpLaunch(app) { launched += it }
        // After 0.3 s the launch is still running and the callback has not fired. By 0.8 s it has
        // fired exactly once and the app is back at its base scale.
        repeat(3) { anim.update(0.1f) }
        assertTrue(anim.state == WARP_LAUNCH && app.isLaunching && launched.isEmpty())
        repeat(5) { anim.update(0.1f) }
        assertEquals(listOf(app), launched)
        assertTrue(anim.state == IDLE && !app.isLaunching && app.currentScale == app.baseScale)

        // Inspecting selects the app and makes it the active one, and dismissing clears both at
        // once without further updates.
        anim.inspectApp(app)
        anim.update(1f)
        assertTrue(anim.state == INSPECTING && app.isSelected && anim.activeApp === app)
        anim.dismissInspect()
        assertTrue(anim.state == IDLE && !app.isSelected && anim.activeApp == null)
    }
}
