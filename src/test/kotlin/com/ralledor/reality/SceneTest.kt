/*
 * Runs NovaRenderer as a whole under Robolectric without a real GL context. The renderer is given
 * installed apps, its surface callbacks are called by hand with null GL arguments, and frames are
 * drawn by advancing the main looper 20 ms and calling onDrawFrame. The helpers work together:
 * scene builds the renderer, frames advances time, and screenPoint repeats the projection
 * renderApps uses so a test knows where an app appears. The tests then check the intro zoom,
 * search filtering, lock layout, warp launch, picking, touch gestures, battery colour and
 * accelerometer-driven camera motion.
 */
package com.ralledor.reality

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import androidx.test.core.app.ApplicationProvider
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.SensorEngine
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.objects.App3DObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SceneTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /** A renderer over the installed apps, with its GL surface created at 1080x2400. */
    private fun scene(vararg labels: String): NovaRenderer {
        // Each label becomes an app in package com.example.<lowercased label>.
        labels.forEach { installLauncherApp("com.example.${it.lowercase()}", it) }
        val r = NovaRenderer(ctx, AppManager(ctx), SensorEngine(ctx))
        // Loading is a suspend call, so it is awaited here before the surface exists.
        runBlocking { r.appManager.loadInstalledApps() }
        r.onSurfaceCreated(null, null)
        r.onSurfaceChanged(null, 1080, 2400)
        return r
    }

    /** Draws n frames 20 ms apart, as GLSurfaceView would. */
    private fun frames(r: NovaRenderer, n: Int) = repeat(n) {
        // The looper clock is advanced before each frame so that time-based code sees 20 ms pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        r.onDrawFrame(null)
    }

    /** Where renderApps draws the app's centre, in screen pixels. */
    private fun screenPoint(r: NovaRenderer, app: App3DObject): PointF {
        // The parallax offset depends on the app's depth and the motion engine, just as in
        // drawing.
        val pos = app.physics.position + r.depthLayerManager.getParallaxOffset(app.physics.position.z, r.motionEngine)
        // Home-row apps scroll with homeScrollX, while dock apps stay fixed.
        if (!app.isDockApp) pos.x -= r.homeScrollX
        val ndc = r.camera.viewProjectionMatrix.transform(pos)
        // Maps normalised device coordinates to pixels and flips y, since screen y grows downward;
        // for example, NDC (0, 0) on 1080x2400 becomes (540, 1200).
        return PointF((ndc.x + 1f) / 2f * r.viewportWidth, (1f - ndc.y) / 2f * r.viewportHeight)
    }

    @Test
    fun genesisZoomSettlesAndFilterPullsMatchesForwardAndFadesOthers() {
        val r = scene("Spotify", "Discord")
        // A new scene starts zoomed out at -6, and 80 frames (1.6 s) are enough for genesis to end
        // at 0.
        assertEquals(-6f, r.camera.cinematicZoom, 0f)
        frames(r, 80)
        assertEquals(0f, r.camera.cinematicZoom, 0f)

        // The lowercase fragment matches the Spotify label. Over 80 frames the match moves forward
        // to about z -1.85 and the other app fades to alpha 0.12.
        r.appManager.filterApps("spot")
        val match = r.appManager.allApps.single { it.label == "Spotify" }
        val other = r.appManager.allApps.single { it.label == "Discord" }
        frames(r, 80)
        assertEquals(-1.85f, match.physics.position.z, 0.05f)
        assertEquals(0.12f, other.alpha, 0.01f)

        // Locking lowers the clock crystal into the lock screen's place.
        r.isLockScreenActive = true
        frames(r, 80)
        assertEquals(0.35f, r.clockWidget.position.y, 0.01f)
    }

    @Test
    fun warpLaunchCallsBackOnceAfterFrames() {
        val r = scene("Spotify")
        val launched = mutableListOf<App3DObject>()
        r.onAppLaunchedCallback = { launched += it }
        val app = r.appManager.allApps.single()
        // The launch callback is not called at once; only drawn frames carry the warp to its end.
        r.launchAppWithWarp(app)
        assertTrue(launched.isEmpty())
        frames(r, 40)
        assertEquals(listOf(app), launched)
    }

    @Test
    fun pickHitsAppAtItsScreenPointAndNothingInACorner() {
        val r = scene("Spotify", "Discord")
        frames(r, 1)
        // Index 1 is used so that the hit is not simply the first app in the list.
        val app = r.appManager.allApps[1]
        val p = screenPoint(r, app)
        assertSame(app, r.pickApp(p.x, p.y))
        // There is no app 5 px in from the top-left corner, so picking returns null.
        assertNull(r.pickApp(5f, 5f))
    }

    @Test
    fun touchDragsScrollPinchesZoomAndTapLaunchesApp() {
        installLauncherApp("com.example.spotify", "Spotify")
        // The full activity is used here so that touches pass through its surface view's real
        // handlers.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startLauncher()
        val r = activity.renderer
        val view = activity.surfaceView
        val apps = r.appManager.allApps
        // Apps load off the main thread, so the loop idles the main looper and reads dockApps
        // under the list's lock until the dock has apps.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); synchronized(apps) { r.appManager.dockApps.isNotEmpty() } }
        // The surface callbacks are called by hand, giving the renderer the same 1080x2400 size as
        // scene does.
        r.onSurfaceCreated(null, null)
        r.onSurfaceChanged(null, 1080, 2400)
        frames(r, 80)

        var t = 0L
        fun touch(action: Int, vararg xy: Float) {
            // All events of one gesture share the down time set at ACTION_DOWN.
            if (action == MotionEvent.ACTION_DOWN) t = SystemClock.uptimeMillis()
            val n = xy.size / 2
            val props = Array(n) { PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
            // Each pointer's index equals its id. The event goes through the view's dispatch path,
            // and the looper then runs 10 ms of posted work.
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }

        // A drag to the right scrolls the home row left of its start.
        touch(MotionEvent.ACTION_DOWN, 300f, 1200f)
        touch(MotionEvent.ACTION_MOVE, 360f, 1200f)
        touch(MotionEvent.ACTION_UP, 360f, 1200f)
        // A 60 px drag gives a target scroll of -0.3.
        assertEquals(-0.3f, r.targetHomeScrollX, 1e-4f)

        // Two fingers spread 400 -> 500 px (the scale starts) -> 600 px: factor 1.2, zoom +0.8.
        touch(MotionEvent.ACTION_DOWN, 340f, 1200f)
        // The second pointer's index, 1, is packed into the action by the pointer index shift.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 340f, 1200f, 740f, 1200f)
        touch(MotionEvent.ACTION_MOVE, 290f, 1200f, 790f, 1200f)
        touch(MotionEvent.ACTION_MOVE, 240f, 1200f, 840f, 1200f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240f, 1200f, 840f, 1200f)
        touch(MotionEvent.ACTION_UP, 240f, 1200f)
        assertEquals(0.8f, r.camera.targetZoom, 1e-3f)

        // A tap on the app is picked on the GL thread; the warp frames then launch it.
        val app = apps.single()
        val p = screenPoint(r, app)
        touch(MotionEvent.ACTION_DOWN, p.x, p.y)
        touch(MotionEvent.ACTION_UP, p.x, p.y)
        // 400 ms of looper time lets the tap be recognised. isLaunching is then awaited in real
        // time, because it is set off the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor { app.isLaunching }
        // Forty frames finish the warp, after which the app's main component is started.
        frames(r, 40)
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(ComponentName("com.example.spotify", "com.example.spotify.Main"), started.component)
    }

    /**
     * Polls the condition every 10 ms of real time and fails with "timed out" once 5 s have
     * passed. It is needed where work runs on threads the looper cannot drive.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun lowBatteryBroadcastTurnsReactorRed() {
        // The renderer is built before the broadcast, and idling the main looper delivers the
        // sticky broadcast to it.
        val r = NovaRenderer(ctx, AppManager(ctx), SensorEngine(ctx))
        ctx.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        shadowOf(Looper.getMainLooper()).idle()
        // Level 15 on a scale of 100 gives 15 percent, which shows the low-battery red.
        assertEquals(15, r.batteryWidget.batteryPct)
        val c = r.batteryWidget.getActiveColor()
        assertEquals(listOf(1.0f, 0.15f, 0.25f), listOf(c.x, c.y, c.z))
    }

    @Test
    fun accelerometerTiltShiftsCamera() {
        val sensors = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The sensor is registered with the shadow SensorManager before scene builds the
        // SensorEngine.
        shadowOf(sensors).addSensor(accel)
        val r = scene()
        frames(r, 10)
        // Without sensor events, the camera stays exactly centred.
        assertEquals(0f, r.camera.position.x, 0f)

        repeat(20) {
            // Timestamps 20 ms apart match the frame spacing, and 5 m/s² on x moves the camera's x
            // to the right.
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, floatArrayOf(5f, 4.5f, 9.8f)).setTimestamp(it * 20_000_000L).build()
            )
            frames(r, 1)
        }
        assertTrue("camera x = ${r.camera.position.x}", r.camera.position.x > 0.01f)
    }
}
