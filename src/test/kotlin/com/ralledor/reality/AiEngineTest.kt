/*
 * Runs NovaAIEngine against a real AppManager and NovaRenderer under Robolectric. It checks that
 * each typed command switches the renderer's world, returns a fixed reply, and rescales, lights,
 * fades or filters the app objects the shared manager holds. The suggestion test changes the JVM
 * default time zone so that local time lands at a chosen hour, and it restores the saved zone in
 * finally.
 */
package com.ralledor.reality

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralledor.reality.ai.NovaAIEngine
import com.ralledor.reality.ai.NovaAIEngine.TimeOfDay.*
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.SensorEngine
import com.ralledor.reality.core.WorldTheme
import com.ralledor.reality.core.WorldTheme.*
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppCategory
import com.ralledor.reality.objects.AppCategory.*
import java.util.TimeZone
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiEngineTest {
    /**
     * The fields are built in dependency order: the renderer needs the manager and a SensorEngine,
     * and the engine needs both.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val manager = AppManager(ctx)
    private val renderer = NovaRenderer(ctx, manager, SensorEngine(ctx))
    private val ai = NovaAIEngine(manager, renderer)

    /**
     * Each label doubles as package name and gets activity "$label.Main"; the new objects are
     * appended to allApps and returned in argument order, so indices in expect line up with the
     * call.
     */
    private fun add(vararg apps: Pair<String, AppCategory>) =
        apps.map { (label, cat) -> App3DObject(label, "$label.Main", label, category = cat) }.also { manager.allApps.addAll(it) }

    @Test
    fun commandsPickWorldAndHighlightInBranchOrder() {
        val apps = add("Docs" to PRODUCTIVITY, "Racer" to GAMES, "Spotify" to MEDIA, "Chat" to SOCIAL, "Files" to TOOLS)
        fun expect(cmd: String, world: WorldTheme, reply: String, highlighted: AppCategory?) {
            assertEquals(cmd, reply, ai.processAICommand(cmd))
            assertEquals(cmd, world, renderer.currentWorld)
            val lit = apps.map { it.category == highlighted }
            // With no highlighted category every app keeps its base scale; otherwise matches grow
            // by 1.35 and get glow 0.8, and the rest shrink to 0.45 with no glow, e.g. with GAMES
            // lit Racer goes to baseScale × 1.35 and Docs to baseScale × 0.45.
            val factor = lit.map { if (highlighted == null) 1f else if (it) 1.35f else 0.45f }
            assertEquals(cmd, apps.indices.map { apps[it].baseScale * factor[it] to if (lit[it]) 0.8f else 0f },
                apps.map { it.targetScale to it.glowIntensity })
        }
        val work = "Activated Productivity Mode in Spatial Glass universe."
        // The world is reset first so the assertion proves the command switched it rather than the
        // earlier state.
        renderer.currentWorld = QUANTUM_NEBULA
        // Padded, mixed-case input still reaches the productivity branch.
        expect("  NetWorking ", SPATIAL_LUXURY, work, PRODUCTIVITY)
        renderer.currentWorld = QUANTUM_NEBULA
        // Phrases carrying words from two branches show which branch is tested first: "work in
        // space" lands on productivity, and "Cosmos, arrange" below gets the cosmos reply rather
        // than the rearrange one.
        expect("work in space", SPATIAL_LUXURY, work, PRODUCTIVITY)
        expect("smart GAMING", CHAMPAGNE_GOLD, "Engaged Luxury Gold spatial environment.", GAMES)
        expect("relax in space", AURORA_SANCTUARY, "Switched to Aurora Ether ambient sanctuary.", MEDIA)
        expect("Cosmos, arrange", CELESTIAL_COSMOS, "Immersed in Deep Cosmos celestial universe.", null)
        // World commands leave the search filter empty.
        assertEquals("", manager.activeFilterQuery)

        // A search filter: matches come forward and grow, the rest fade back; the world stays.
        assertEquals("Filtered universe for ' SPOT'.", ai.processAICommand(" SPOT"))
        // The filter reply quotes the raw input, but the stored query below is trimmed and
        // lowercased, " SPOT" becoming "spot".
        assertEquals(CELESTIAL_COSMOS, renderer.currentWorld)
        assertEquals("spot", manager.activeFilterQuery)
        // The match goes to 0.55 × 1.35 = 0.7425, full alpha and z -1.85; each other app goes to
        // 0.55 × 0.35 = 0.1925, alpha 0.12 and z -4.8.
        assertEquals(apps.map { if (it.label == "Spotify") listOf(0.55f * 1.35f, 1f, -1.85f) else listOf(0.55f * 0.35f, 0.12f, -4.8f) },
            apps.map { listOf(it.targetScale, it.targetAlpha, it.physics.targetPosition.z) })

        // Arranging lays out dock and orbit afresh and clears the filter.
        expect("Organize please", CELESTIAL_COSMOS,
            "Rearranged 3D celestial app spheres into optimal orbital harmony.", null)
        // Four of the five apps sit in the dock, each at y -1.95 with scale 0.58.
        assertEquals(List(4) { -1.95f to 0.58f }, manager.dockApps.map { it.homePosition.y to it.targetScale })
        // Full alpha everywhere shows the filter fade was undone.
        assertTrue(apps.all { it.targetAlpha == 1f })
    }

    @Test
    fun suggestionsFollowTheHourOfDay() {
        add("Docs" to PRODUCTIVITY, "Calc" to TOOLS, "Chat" to SOCIAL, "Music" to MEDIA, "Game" to GAMES,
            "Misc" to OTHER, "Mail" to PRODUCTIVITY, "Clock" to TOOLS, "Notes" to PRODUCTIVITY, "Phone" to TOOLS)
        // Saved so the finally block can put the JVM-wide zone back for other tests.
        val saved = TimeZone.getDefault()
        try {
            // The default zone's offset puts local time at half past the given hour.
            fun at(localHour: Int): List<String> {
                // Minutes since midnight UTC, 0 to 1439.
                val utcMinute = (System.currentTimeMillis() / 60_000L % 1440).toInt()
                // The double modulo keeps the offset in 0..1439 minutes, e.g. hour 6 at UTC minute
                // 1000 gives (390 - 1000) % 1440 = -610, plus 1440 is 830, so GMT+13:50 and local
                // time 1830 mod 1440 = 390, which is 06:30.
                val offset = ((localHour * 60 + 30 - utcMinute) % 1440 + 1440) % 1440
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)))
                return ai.getSuggestedApps().map { it.label }
            }
            // Each band's first and last hour.
            assertEquals(listOf("Docs", "Calc", "Mail", "Clock", "Notes"), at(6))
            // At 6 the list holds productivity and tools apps in allApps order, with Phone left
            // out so it stops at five; at 17 it holds productivity and social apps.
            assertEquals(listOf("Docs", "Chat", "Mail", "Notes"), at(17))
            // At 18 media and games, at 23 tools and media.
            assertEquals(listOf("Music", "Game"), at(18))
            assertEquals(listOf("Calc", "Music", "Clock", "Phone"), at(23))
            // The hour on the far side of each band edge: 5 is still night, 11 still morning, 12
            // afternoon and 22 evening.
            val edges = mapOf(5 to NIGHT, 11 to MORNING, 12 to AFTERNOON, 22 to EVENING)
            // at is called only to set the zone; its list is discarded.
            assertEquals(edges, edges.mapValues { (hour, _) -> at(hour); ai.getCurrentTimeOfDay() })
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
