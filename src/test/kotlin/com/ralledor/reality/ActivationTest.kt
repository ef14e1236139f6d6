/*
 * Robolectric tests that run MainActivity through its activation gate and through launcher
 * start-up. The first test stays on the gate and checks the device id, the clipboard copy and the
 * refusal of keys. The second starts the launcher with two installed apps and checks the scan, the
 * 3D surface and the HUD.
 */
package com.ralledor.reality

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.ralledor.reality.core.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Shorthand for the Compose rule that drives MainActivity.
 */
typealias LauncherRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Installs the given apps, passes the gate as a test may (behind it) and waits for the scan. */
fun LauncherRule.startBehindGate(vararg apps: Pair<String, String>): MainActivity {
    // Each pair is a package name and its label.
    apps.forEach { (pkg, label) -> installLauncherApp(pkg, label) }
    // startLauncher runs on the UI thread, as activity code expects.
    runOnUiThread { activity.startLauncher() }
    // The scan writes its disk cache last, once every list is rebuilt.
    val cache = activity.getSharedPreferences("nova_app_cache", Context.MODE_PRIVATE)
    // Polls for up to five seconds until the cached apps_meta text mentions every requested
    // package; waitUntil fails the test on timeout.
    waitUntil(5_000) { apps.all { cache.getString("apps_meta", "")!!.contains(it.first) } }
    // Lets pending composition settle before the caller's assertions run.
    waitForIdle()
    return activity
}

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun gateShowsDeviceIdCopiesItAndRefusesEmptyAndWrongKeys() {
        val context = rule.activity
        val deviceId = LicenseManager.getDeviceId(context)
        rule.onNodeWithTag("deviceId").assertTextEquals(deviceId)

        // Copy must put the exact device id on the clipboard as the first clip item.
        rule.onNodeWithText("Copy").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Submitting while the key field is still empty must show the invalid-key message.
        rule.onNodeWithText("Activate Now 🚀").performClick()
        rule.onNodeWithText("This activation key is not valid for this device.").assertIsDisplayed()

        // A wrong key gets the same message, leaves the licence inactive and keeps the gate on
        // screen.
        rule.onNodeWithTag("activationKey").performTextInput("AAAAwrongkey")
        rule.onNodeWithText("Activate Now 🚀").performClick()
        rule.onNodeWithText("This activation key is not valid for this device.").assertIsDisplayed()
        assertFalse(LicenseManager.isActivated(context))
        rule.onNodeWithTag("deviceId").assertIsDisplayed()
    }

    @Test
    fun launcherSetUpScansAppsAndShowsSceneAndHud() {
        val activity = rule.startBehindGate("com.example.mail" to "Mail", "com.example.maps" to "Maps")
        // Exactly the two installed apps, in this order.
        assertEquals(listOf("Mail", "Maps"), activity.appManager.allApps.map { it.label })
        assertTrue(activity.surfaceView.isAttachedToWindow)
        assertTrue(activity.renderer.onAppLaunchedCallback != null)
        // The HUD shows Mail's dock entry and the search control.
        rule.onNodeWithTag("dock_com.example.mail").assertIsDisplayed()
        rule.onNodeWithTag("search").assertIsDisplayed()
    }
}
