/*
 * Drives the launcher's Compose overlays inside MainActivity under Robolectric and checks each
 * user action against its visible effect: the app inspect sheet, folder editing in the drawer, and
 * the settings panel. Each test starts the activity through startBehindGate with PHONE_APPS and
 * acts through text, tags and content descriptions. It then asserts on three things: the
 * activity's live AppManager and renderer, a fresh AppManager built from the activity, and the
 * intents recorded by Robolectric. Reading a fresh AppManager proves that a change was stored, not
 * just held in memory.
 */
package com.ralledor.reality

import android.app.AppOpsManager
import android.app.WallpaperManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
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

@RunWith(RobolectricTestRunner::class)
class HudOverlaysTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Pops the oldest activity start recorded by the shadow application, so each call uses up one
     * intent and a test must read them in the order they were fired.
     */
    private fun nextStarted(): Intent = shadowOf(rule.activity.application).nextStartedActivity

    @Test
    fun inspectSheetActionsDoWhatTheyName() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        val manager = activity.appManager
        // A non-zero offset is stored first so that the later reset to (0, 0) can be seen.
        manager.saveAppPosition("com.example.notes", 40f, -30f)
        // A long press on the home tile opens the inspect sheet, whose header shows the package
        // name.
        rule.onNodeWithTag("home_com.example.notes").performTouchInput { longClick() }
        rule.onNodeWithText("com.example.notes").assertIsDisplayed()

        // The sheet stays open after App Info and Uninstall fire their intents, which is why the
        // following buttons can be clicked without a new long press.
        rule.onNodeWithText("App Info").performClick()
        nextStarted().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals(Uri.parse("package:com.example.notes"), it.data)
        }
        rule.onNodeWithText("Uninstall").performClick()
        nextStarted().let {
            assertEquals(Intent.ACTION_DELETE, it.action)
            assertEquals(Uri.parse("package:com.example.notes"), it.data)
        }
        // The reset must write (0, 0) through the same manager that stored (40, -30).
        rule.onNodeWithText("↺ Reset Home Position").performClick()
        assertEquals(0f to 0f, manager.loadAppPosition("com.example.notes"))

        rule.onNodeWithText("Remove from Home Screen").performClick()
        // Removing and re-sending are both checked on a new AppManager, so each change has to be
        // persisted.
        assertFalse(AppManager(activity).homeApps.any { it.packageName == "com.example.notes" })
        rule.onNodeWithText("Send to Home Screen").performClick()
        assertTrue(AppManager(activity).homeApps.any { it.packageName == "com.example.notes" })

        // Open starts the app's component and also dismisses the sheet.
        rule.onNodeWithText("Open").performClick()
        assertEquals("com.example.notes", nextStarted().component!!.packageName)
        rule.onNodeWithText("com.example.notes").assertDoesNotExist()

        // Dock tiles have their own tag prefix. On their sheet the dock-removal option disappears
        // once used, while the sheet itself closes only through Close.
        rule.onNodeWithTag("dock_com.example.whatsapp").performTouchInput { longClick() }
        rule.onNodeWithText("Remove from Bottom Dock").performClick()
        assertFalse(AppManager(activity).dockApps.any { it.packageName == "com.example.whatsapp" })
        rule.onNodeWithText("Remove from Bottom Dock").assertDoesNotExist()
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("com.example.whatsapp").assertDoesNotExist()
    }

    @Test
    fun foldersAreCreatedRenamedPinnedAndDeletedWithTheirLastApp() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        val manager = activity.appManager
        // Grouping starts from the inspect sheet of one app, and the name field is filled in
        // before the second member is picked.
        rule.onNodeWithTag("home_com.example.notes").performTouchInput { longClick() }
        rule.onNodeWithText("Group").performClick()
        rule.onNodeWithTag("groupName").performTextReplacement("Work")
        // The label Spotify appears more than once on screen, so the last match is taken as the
        // one in the picker.
        rule.onAllNodesWithText("Spotify").onLast().performClick()

        val group = manager.appGroups.single()
        assertEquals("Work", group.name)
        // Members keep the order in which they were chosen, with the app the group was started
        // from first.
        assertEquals(listOf("com.example.notes", "com.example.spotify"), group.apps.map { it.packageName })
        assertEquals(listOf("Work"), AppManager(activity).appGroups.map { it.name })

        rule.onNodeWithContentDescription("Open Drawer").performClick()
        // The folder is reached through the drawer by its group id tag, and a plain click opens
        // it.
        rule.onNodeWithTag("folder_${group.id}").performTouchInput { click() }
        rule.onNodeWithContentDescription("Rename").performClick()
        // A name of only spaces is replaced by the default "Group" rather than stored blank.
        rule.onNodeWithTag("folderName").performTextReplacement("   ")
        rule.onNodeWithContentDescription("Done").performClick()
        assertEquals("Group", group.name)

        rule.onNodeWithText("Add to Home").performClick()
        // Pinning is read on the live group object, and unpinning is read back from storage.
        assertTrue(group.isFolderOnHome)
        rule.onNodeWithText("Remove from Home").performClick()
        assertFalse(AppManager(activity).appGroups.single().isFolderOnHome)

        // Each Remove drops the last listed member. The second one empties the group, which
        // deletes it from memory and storage and closes the folder view, so Rename is gone.
        rule.onAllNodesWithText("Remove").onLast().performClick()
        rule.onAllNodesWithText("Remove").onLast().performClick()
        assertTrue(manager.appGroups.isEmpty())
        assertTrue(AppManager(activity).appGroups.isEmpty())
        rule.onNodeWithContentDescription("Rename").assertDoesNotExist()
    }

    @Test
    fun settingsPanelSwitchesWorldsAndSettings() {
        val activity = rule.startBehindGate(*PHONE_APPS)
        // As on a device where usage access was never granted.
        shadowOf(activity.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_DEFAULT)
        rule.onNodeWithContentDescription("Settings & Themes").performClick()
        // Picking a world changes the renderer's world at once, while the wallpaper is written in
        // the background, hence the wait of up to 5 s.
        rule.onNodeWithTag("world_CELESTIAL_COSMOS").performClick()
        assertEquals(WorldTheme.CELESTIAL_COSMOS, activity.renderer.currentWorld)
        val wallpapers = WallpaperManager.getInstance(activity)
        rule.waitUntil(5_000) { wallpapers.getWallpaperId(WallpaperManager.FLAG_LOCK) > 0 }
        // Only the lock-screen wallpaper is set, and the home-screen one stays unset.
        assertTrue(wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM) <= 0)

        // Toggle rows are tagged by their label and may sit below the fold, so each is scrolled
        // into view before the click; one click turns each setting off here.
        rule.onNodeWithTag("Motion parallax").performScrollTo().performClick()
        assertFalse(activity.renderer.motionEngine.isEnabled)
        rule.onNodeWithTag("Sticky note").performScrollTo().performClick()
        assertFalse(activity.appManager.isStickyNoteVisible())

        // With usage access at its default mode, the panel offers a link that opens the system
        // usage-access settings.
        rule.onNodeWithText("Allow usage access for smarter most-used apps ›").performScrollTo().performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().action)

        // Close hides the panel, so its world buttons leave the tree.
        rule.onNodeWithContentDescription("Close").performScrollTo().performClick()
        rule.onNodeWithTag("world_CELESTIAL_COSMOS").assertDoesNotExist()
    }
}
