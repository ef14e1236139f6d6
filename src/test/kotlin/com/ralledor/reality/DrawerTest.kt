/*
 * Opens the app drawer of MainActivity through Compose UI tests and checks the grid layout, the
 * text filter, closing, tapping an app or a folder, and the zero-gravity mode driven by the
 * activity's gravity engine. Each test starts behind the gate with the shared PHONE_APPS, and
 * openDrawer calls the swipe-up callback directly. The physics test turns off the Compose clock's
 * auto-advance and feeds a fake accelerometer event to end the mode.
 */
package com.ralledor.reality

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun openDrawer(): MainActivity {
        val activity = rule.startBehindGate(*PHONE_APPS)
        // Calls the surface view's swipe-up callback on the UI thread instead of performing a
        // gesture.
        rule.runOnUiThread { activity.surfaceView.onSwipeUpAction!!() }
        rule.waitForIdle()
        assertTrue(activity.renderer.isAllAppsMode)
        return activity
    }

    @Test
    fun drawerLaysItemsOnTheGridFiltersAndCloses() {
        val activity = openDrawer()
        val engine = activity.gravityEngine
        val size = rule.onNodeWithTag("drawer").fetchSemanticsNode().size
        // Sorted by label, YouTube is the sixth item: row 1, column 1 of the 4 × 5 grid.
        val body = engine.bodies.getValue("app_com.example.youtube")
        assertEquals(size.width / 4f * 1.5f, body.x, 0.5f)
        // The grid starts at 16% of the height and spans 72% over five rows; with height 1000 the
        // row-1 centre is 160 + 144 × 1.5 = 376.
        assertEquals(size.height * 0.16f + size.height * 0.72f / 5f * 1.5f, body.y, 0.5f)
        // One body per app, six in all.
        assertEquals(6, engine.bodies.size)

        // "ch" keeps Chrome and hides Notes.
        rule.onNodeWithTag("drawerFilter").performTextInput("ch")
        rule.onNodeWithTag("app_com.example.chrome").assertIsDisplayed()
        rule.onNodeWithTag("app_com.example.notes").assertDoesNotExist()
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.onNodeWithTag("app_com.example.notes").assertIsDisplayed()

        rule.onNodeWithContentDescription("Close Drawer").performClick()
        rule.onNodeWithTag("drawer").assertDoesNotExist()
        assertFalse(activity.renderer.isAllAppsMode)
    }

    @Test
    fun tapLaunchesAnAppAndOpensAFolder() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        val apps = activity.appManager.allApps
        // A folder from the first two apps, so the drawer shows a folder tile.
        val group = activity.appManager.createGroup("Fun", apps[0], apps[1])
        rule.runOnUiThread { activity.surfaceView.onSwipeUpAction!!() }

        rule.onNodeWithTag("app_com.example.spotify").performTouchInput { click() }
        assertEquals("com.example.spotify", shadowOf(activity.application).nextStartedActivity.component!!.packageName)

        // Folder tags carry the group id; opening one shows its rename and delete actions.
        rule.onNodeWithTag("folder_${group.id}").performTouchInput { click() }
        rule.onNodeWithContentDescription("Rename").assertIsDisplayed()
        rule.onNodeWithContentDescription("Delete Folder").assertIsDisplayed()
    }

    @Test
    fun zeroGravityFloatsDragsFlingsAndShakesHome() {
        // The accelerometer is registered before the activity starts, so the activity can find it.
        val sensors = ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val activity = openDrawer()
        val engine = activity.gravityEngine

        // Floating bodies ask for frames without end, so time moves only when the test says so.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("zeroGravity").performClick()
        assertTrue(engine.isGravityActive)
        rule.mainClock.advanceTimeBy(300)
        // At least one body has drifted more than 20 px, summing x and y, from its home.
        assertTrue(engine.bodies.values.any { abs(it.x - it.homeX) + abs(it.y - it.homeY) > 20f })

        val body = engine.bodies.getValue("app_com.example.notes")
        val before = Offset(body.x, body.y)
        // A 120 px swipe to the left over 100 ms.
        rule.onNodeWithTag("app_com.example.notes").performTouchInput { swipe(center, center + Offset(-120f, 0f), 100) }
        // The drag is released once the swipe ends.
        assertEquals(null, engine.draggedBodyId)
        // Moving more than 40 px left shows the body followed the drag.
        assertTrue("x ${body.x} from ${before.x}", body.x < before.x - 40f)

        // A hard shake (about 3 g) springs every body home, then the mode ends.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(25f, 9.8f, 9.8f)).setTimestamp(1L).build()
        )
        // The event above, (25, 9.8, 9.8) m/s², has magnitude √817 ≈ 28.6 m/s², about 2.9 g.
        assertTrue(engine.isResettingToHome)
        rule.mainClock.advanceTimeBy(5_000)
        assertFalse(engine.isResettingToHome)
        assertFalse(engine.isGravityActive)
        // Every body ends exactly on its home point.
        engine.bodies.values.forEach { assertEquals(it.homeX, it.x, 0f); assertEquals(it.homeY, it.y, 0f) }
        // The drawer stays open after the mode ends.
        rule.onNodeWithText("App Library").assertIsDisplayed()
    }
}
