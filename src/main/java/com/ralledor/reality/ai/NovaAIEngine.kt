/*
 * Picks suggested apps and scene themes from the clock and from typed commands, reading
 * AppManager's shared app list and changing the renderer's current world. getSuggestedApps maps
 * the local hour to a time-of-day bucket and returns up to five apps from two categories for that
 * bucket. processAICommand checks keywords in a fixed order. Depending on the match, it switches
 * the theme and rescales apps by category, calls filterApps, redistributes apps, or searches by
 * the raw command. Every access to allApps holds that list's own monitor.
 */
package com.ralledor.reality.ai

import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.WorldTheme
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppCategory
import java.util.Calendar
import java.util.Locale

class NovaAIEngine(
    private val appManager: AppManager,
    private val renderer: NovaRenderer
) {
    enum class TimeOfDay {
        MORNING, AFTERNOON, EVENING, NIGHT
    }

    /**
     * Buckets the device-local hour: 6–11 is morning, 12–17 afternoon, 18–22 evening, and 23 plus
     * 0–5 night; for example, hour 23 reaches else and gives NIGHT.
     */
    fun getCurrentTimeOfDay(): TimeOfDay {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        return when (hour) {
            in 6..11 -> TimeOfDay.MORNING
            in 12..17 -> TimeOfDay.AFTERNOON
            in 18..22 -> TimeOfDay.EVENING
            else -> TimeOfDay.NIGHT
        }
    }

    fun getSuggestedApps(): List<App3DObject> {
        val timeOfDay = getCurrentTimeOfDay()
        // Copies the list while holding its monitor, so the filters below run on a snapshot rather
        // than on the shared list.
        val apps = synchronized(appManager.allApps) { appManager.allApps.toList() }

        return when (timeOfDay) {
            TimeOfDay.MORNING -> {
                // Filtering keeps list order, and take(5) returns at most five, or fewer, possibly
                // none, when too few apps match.
                apps.filter { it.category == AppCategory.PRODUCTIVITY || it.category == AppCategory.TOOLS }.take(5)
            }
            TimeOfDay.AFTERNOON -> {
                apps.filter { it.category == AppCategory.SOCIAL || it.category == AppCategory.PRODUCTIVITY }.take(5)
            }
            TimeOfDay.EVENING -> {
                apps.filter { it.category == AppCategory.MEDIA || it.category == AppCategory.GAMES }.take(5)
            }
            TimeOfDay.NIGHT -> {
                apps.filter { it.category == AppCategory.TOOLS || it.category == AppCategory.MEDIA }.take(5)
            }
        }
    }

    fun processAICommand(command: String): String {
        val lowerCmd = command.lowercase(Locale.ROOT).trim()
        
        // Branches are tried top to bottom and match by substring, so "smart work" takes the work
        // branch and never rearranges, and "homework" also counts as work.
        return when {
            lowerCmd.contains("work") || lowerCmd.contains("productivity") -> {
                renderer.currentWorld = WorldTheme.SPATIAL_LUXURY
                highlightCategory(AppCategory.PRODUCTIVITY)
                "Activated Productivity Mode in Spatial Glass universe."
            }
            lowerCmd.contains("gold") || lowerCmd.contains("luxury") || lowerCmd.contains("gaming") -> {
                renderer.currentWorld = WorldTheme.CHAMPAGNE_GOLD
                highlightCategory(AppCategory.GAMES)
                "Engaged Luxury Gold spatial environment."
            }
            lowerCmd.contains("relax") || lowerCmd.contains("aurora") || lowerCmd.contains("chill") -> {
                renderer.currentWorld = WorldTheme.AURORA_SANCTUARY
                highlightCategory(AppCategory.MEDIA)
                "Switched to Aurora Ether ambient sanctuary."
            }
            lowerCmd.contains("galaxy") || lowerCmd.contains("space") || lowerCmd.contains("cosmos") -> {
                renderer.currentWorld = WorldTheme.CELESTIAL_COSMOS
                appManager.filterApps("")
                "Immersed in Deep Cosmos celestial universe."
            }
            lowerCmd.contains("arrange") || lowerCmd.contains("organize") || lowerCmd.contains("smart") -> {
                appManager.distributeAppsInSpace()
                appManager.filterApps("")
                "Rearranged 3D celestial app spheres into optimal orbital harmony."
            }
            else -> {
                // Perform a search filter in space
                appManager.filterApps(command)
                "Filtered universe for '$command'."
            }
        }
    }

    /**
     * Sets only target values on each app: the chosen category grows to 1.35× baseScale with glow
     * 0.8, and all others shrink to 0.45× with no glow, so baseScale 1.0 gives 1.35 versus 0.45.
     */
    private fun highlightCategory(category: AppCategory) {
        synchronized(appManager.allApps) {
            appManager.allApps.forEach { app ->
                if (app.category == category) {
                    app.targetScale = app.baseScale * 1.35f
                    app.glowIntensity = 0.8f
                } else {
                    app.targetScale = app.baseScale * 0.45f
                    app.glowIntensity = 0f
                }
            }
        }
    }
}
