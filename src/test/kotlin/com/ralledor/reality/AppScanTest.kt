/*
 * Registers fake launcher apps with Robolectric's package manager, then scans them through
 * AppManager. The test checks label order, categories from labels and the three icon bitmaps of
 * each object. A second scan, run once a dock has been saved, checks where new objects are placed
 * in the dock row and the orbit grid.
 */
package com.ralledor.reality

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.objects.AppCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Adds launcher activities to Robolectric's package manager, as installed apps. */
fun installLauncherApp(pkg: String, label: String, activity: String = "$pkg.Main") {
    // The helper uses the application context, so a manager created later on it sees these apps.
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    val pm = shadowOf(context.packageManager)
    val component = ComponentName(pkg, activity)
    // The label goes on both the activity and its application info, so whichever one the scan
    // reads has it.
    pm.addActivityIfNotPresent(component).apply {
        nonLocalizedLabel = label
        applicationInfo.nonLocalizedLabel = label
    }
    // The MAIN and LAUNCHER filter is what makes the activity show up as a launchable app.
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

@RunWith(RobolectricTestRunner::class)
class AppScanTest {
    @Test
    fun scanListsLauncherAppsSortedByLabelWithIconsAndCategories() {
        installLauncherApp("com.example.spotify", "Spotify")
        installLauncherApp("com.example.chat", "Discord")
        val manager = AppManager(ApplicationProvider.getApplicationContext())

        val apps = runBlocking { manager.loadInstalledApps() }

        assertEquals(listOf("Discord", "Spotify"), apps.map { it.label })
        // Categories come from the labels, as the package names give no hint.
        assertEquals(listOf(AppCategory.SOCIAL, AppCategory.MEDIA), apps.map { it.category })
        apps.forEach {
            assertNotNull(it.pureIcon)
            assertNotNull(it.iconBitmap)
            assertNotNull(it.cachedImageBitmap)
        }
        // The scan also replaces allApps, in the same order it returns.
        assertEquals(apps.map { it.packageName }, manager.allApps.map { it.packageName })

        // A rescan with the dock now saved places its new objects: the dock row and the orbit grid.
        listOf("Maps", "Notes", "Clock").forEach { installLauncherApp("com.example.${it.lowercase()}", it) }
        // The three new apps join the two the first scan left in the dock.
        runBlocking { manager.loadInstalledApps() }
        // Only the two docked apps get the dock row's y of -1.95 and scale 0.58.
        assertEquals(List(2) { -1.95f to 0.58f }, manager.dockApps.map { it.homePosition.y to it.targetScale })
        assertEquals(List(3) { 0.62f }, manager.orbitApps.map { it.targetScale })
        // Orbit objects start deep behind the viewer, beyond z -3.3.
        assertTrue(manager.orbitApps.all { it.physics.position.z < -3.3f })
    }
}
