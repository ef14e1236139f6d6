/*
 * Drives the home HUD of MainActivity with Compose UI tests under Robolectric: launching from home
 * icons, the dock, dragging and reordering icons, search and its commands, voice search, the
 * sticky note, the clock and the lock screen. Each test starts behind the gate with PHONE_APPS and
 * checks results in the live AppManager, in SharedPreferences, or in a fresh AppManager that reads
 * what was saved. Gestures are swipes between node centres, and rule.waitForIdle settles the UI
 * before any check.
 */
package com.ralledor.reality

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.click
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.WorldTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Six package and label pairs shared with DrawerTest, whose grid positions depend on their label
 * order.
 */
val PHONE_APPS = arrayOf(
    "com.example.chrome" to "Chrome", "com.example.whatsapp" to "WhatsApp", "com.example.youtube" to "YouTube",
    "com.example.camera" to "Camera", "com.example.notes" to "Notes", "com.example.spotify" to "Spotify"
)

@RunWith(RobolectricTestRunner::class)
class HudHomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Looks the object up in the running activity's manager, so scale, alpha and position reflect
    // the UI's actions.
    private fun app(pkg: String) = rule.activity.appManager.allApps.first { it.packageName == pkg }

    @Test
    fun tappingAHomeIconLaunchesAndCountsIt() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        rule.onNodeWithTag("home_com.example.notes").performTouchInput { click() }
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals("com.example.notes", started.component!!.packageName)
        // The launch is also counted under count_<package>.
        assertEquals(1, activity.getSharedPreferences("nova_usage_prefs", Context.MODE_PRIVATE).getInt("count_com.example.notes", 0))
    }

    @Test
    fun dockShowsDefaultsAndTakesAnAppDroppedOnIt() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        // With no usage data the default dock follows the common-app order: WhatsApp, Chrome,
        // YouTube, then Camera.
        val defaults = listOf("com.example.whatsapp", "com.example.chrome", "com.example.youtube", "com.example.camera")
        assertEquals(defaults, activity.appManager.dockApps.map { it.packageName })
        defaults.forEach { rule.onNodeWithTag("dock_$it").assertIsDisplayed() }

        val home = rule.onNodeWithTag("home_com.example.notes").fetchSemanticsNode().boundsInRoot
        val dock = rule.onNodeWithTag("dock").fetchSemanticsNode().boundsInRoot
        // The swipe covers the distance from the icon's centre to the dock's centre, so it ends on
        // the dock.
        rule.onNodeWithTag("home_com.example.notes").performTouchInput {
            swipe(center, center + (dock.center - home.center), 400)
        }
        rule.waitForIdle()
        // The dock is full, so its last app makes room.
        assertEquals(defaults.dropLast(1) + "com.example.notes", activity.appManager.dockApps.map { it.packageName })
        rule.onNodeWithTag("dock_com.example.notes").assertIsDisplayed()
    }

    @Test
    fun homeIconDragSavesItsOffsetAndADropOnAnotherSlotReorders() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        // Home holds the two apps not in the dock.
        assertEquals(listOf("com.example.notes", "com.example.spotify"), activity.appManager.homeApps.map { it.packageName })
        rule.onNodeWithTag("home_com.example.notes").performTouchInput { swipe(center, center + Offset(0f, -150f), 300) }
        rule.waitForIdle()
        // The saved offset shows the 150 px drag upward with no horizontal shift.
        val (x, y) = activity.appManager.loadAppPosition("com.example.notes")
        assertEquals(0f, x, 1f)
        assertTrue("y=$y", y < -100f)

        val notes = rule.onNodeWithTag("home_com.example.notes").fetchSemanticsNode().boundsInRoot
        val spotify = rule.onNodeWithTag("home_com.example.spotify").fetchSemanticsNode().boundsInRoot
        // Dropping Notes on Spotify's slot swaps their order.
        rule.onNodeWithTag("home_com.example.notes").performTouchInput { swipe(center, center + (spotify.center - notes.center), 300) }
        rule.waitForIdle()
        // A fresh AppManager reads the saved order, so the swap was stored, not just shown.
        assertEquals(listOf("com.example.spotify", "com.example.notes"), AppManager(activity).homeApps.map { it.packageName })
    }

    @Test
    fun searchFiltersAsYouTypeAndRunsCommandsOnSubmit() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        // Typing filters at once: Spotify comes forward to z -1.85 and Chrome fades to 0.12, the
        // values AiEngineTest checks.
        rule.onNodeWithTag("search").performTextInput("spot")
        assertEquals(-1.85f, app("com.example.spotify").physics.targetPosition.z, 1e-4f)
        assertEquals(0.12f, app("com.example.chrome").targetAlpha, 1e-4f)

        // The IME action submits "galaxy" as a command, which switches the world and shows its
        // reply.
        rule.onNodeWithTag("search").performTextReplacement("galaxy")
        rule.onNodeWithTag("search").performImeAction()
        assertEquals(WorldTheme.CELESTIAL_COSMOS, activity.renderer.currentWorld)
        rule.onNodeWithText("Immersed in Deep Cosmos celestial universe.").assertIsDisplayed()
        // Chrome's alpha is back to 1 after the command.
        assertEquals(1f, app("com.example.chrome").targetAlpha, 1e-4f)
    }

    @Test
    fun speakToSearchStartsSpeechAndFillsTheField() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        rule.onNodeWithContentDescription("Speak to Search").performClick()
        // The mic button starts the speech recognizer for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("camera"))
        // Hands the recognizer's result back as if speech were heard.
        rule.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, spoken) }
        rule.onNodeWithTag("search").assert(hasText("camera"))
        // The spoken text also filters, bringing Camera forward.
        assertEquals(-1.85f, app("com.example.camera").physics.targetPosition.z, 1e-4f)
    }

    @Test
    fun stickyNoteSavesAcrossRestartAndHides() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.onNodeWithTag("noteEditor").performTextReplacement("Buy milk")
        rule.onNodeWithText("Save Note").performClick()
        rule.onNodeWithText("Buy milk").assertIsDisplayed()
        // A fresh manager reads the saved note, so it outlasts a restart.
        assertEquals("Buy milk", AppManager(activity).loadStickyNoteText())

        rule.onNodeWithContentDescription("Hide").performClick()
        rule.onNodeWithTag("stickyNote").assertDoesNotExist()
        // The hidden state is stored too.
        assertFalse(AppManager(activity).isStickyNoteVisible())
    }

    @Test
    fun draggingTheClockSavesItsOffset() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        // The clock is dragged 120 px right and 200 px down.
        rule.onNodeWithTag("clock").performTouchInput { swipe(center, center + Offset(120f, 200f), 300) }
        rule.waitForIdle()
        val (x, y) = activity.appManager.loadClockOffset()
        // Thresholds below the full drag allow for movement lost at the gesture's start.
        assertTrue("x=$x", x > 80f)
        assertTrue("y=$y", y > 150f)
    }

    @Test
    fun lockScreenShowsBatteryAndUnlocksHome() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        // 42 out of a scale of 100, shown below as a percentage.
        activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // Delivers the sticky battery broadcast to registered receivers.
        shadowOf(Looper.getMainLooper()).idle()
        rule.runOnUiThread { activity.surfaceView.onSwipeDownAction!!() }
        shadowOf(Looper.getMainLooper()).idle()
        // Advances 1.1 s so the lock-screen transition finishes.
        rule.mainClock.advanceTimeBy(1_100)
        assertTrue(activity.renderer.isLockScreenActive)
        rule.onNodeWithText("42% Battery").assertIsDisplayed()

        rule.onNodeWithText("Unlock").performClick()
        rule.waitForIdle()
        assertFalse(activity.renderer.isLockScreenActive)
        rule.onNodeWithText("Unlock").assertDoesNotExist()
    }
}
