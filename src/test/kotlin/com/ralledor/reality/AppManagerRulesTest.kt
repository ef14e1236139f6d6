/*
 * Exercises AppManager's stored state and list rules under Robolectric: restoring from the disk
 * cache, rescanning on package broadcasts, hiding through the vault, ranking most-used apps,
 * filling the dock and home, groups and launching. Each test builds a fresh AppManager on the
 * application context, then reads the SharedPreferences files directly to check what was written.
 * Work that ends on a background dispatcher or on the main looper is awaited with waitFor, which
 * pumps the looper until a condition holds.
 */
package com.ralledor.reality

import android.app.*
import android.app.AppOpsManager.*
import android.app.usage.UsageStatsManager
import android.content.*
import android.graphics.Bitmap
import android.net.Uri
import android.os.*
import androidx.test.core.app.ApplicationProvider
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.objects.*
import com.ralledor.reality.objects.AppCategory.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class AppManagerRulesTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private fun prefs(name: String) = ctx.getSharedPreferences(name, 0)
    private fun app(pkg: String, label: String = pkg) = App3DObject(pkg, "$pkg.Main", label)
    private fun pkgs(apps: List<App3DObject>) = apps.map { it.packageName }
    /**
     * Raw cached app metadata, or "" when nothing is stored.
     */
    private fun meta() = prefs("nova_app_cache").getString("apps_meta", "")!!

    /** Rescans run on Dispatchers.IO; broadcasts arrive on the main looper. */
    private fun waitFor(cond: () -> Boolean) {
        // The deadline is 20 seconds; check throws IllegalStateException with "timed out" once it
        // passes.
        val end = System.nanoTime() + 20_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out" }
            // Runs queued main-looper tasks, such as broadcast delivery, that would not run on
            // their own under Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun diskCacheRestoresAppsSkippingHiddenOnesAndReclassifyingUnknownCategories() {
        // A 6 × 6 bitmap, so the restored icon's width proves the image came back.
        val icon = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888)
        AppManager(ctx).saveCachedAppsToDisk(listOf(
            App3DObject("c.notes", "c.notes.Editor", "Zebra Notes", pureIcon = icon, category = GAMES),
            app("c.secret"), app("c.alpha", "alpha")))
        // Appends one record with an unknown category name and one with only two ":::" fields,
        // using "|||" between records as the saved data does.
        prefs("nova_app_cache").edit().putString("apps_meta",
            meta() + "|||c.tg:::c.tg.Main:::Telegram:::NO_SUCH_CATEGORY|||broken:::entry").commit()
        prefs("vault_prefs").edit().putStringSet("hidden_apps", setOf("c.secret")).commit()

        // The constructor alone restores apps from the cache, with no scan.
        val restored = AppManager(ctx).allApps
        // The hidden package and the two-field record are gone, and the order ignores case: a
        // plain string sort would put "Telegram" before "alpha".
        assertEquals(listOf("alpha", "Telegram", "Zebra Notes"), restored.map { it.label })
        // A stored category is kept; only the unknown name is reclassified from the label.
        assertEquals(listOf(OTHER, SOCIAL, GAMES), restored.map { it.category })
        // The activity name and icon survive the round trip.
        assertEquals("c.notes.Editor" to 6, restored[2].let { it.activityName to it.pureIcon?.width })
    }

    @Test
    fun packageBroadcastAfterStartWatchingRescansAndPicksUpTheNewApp() {
        // Installed before the first scan; "w.added" is installed after it, so only the rescan can
        // find it.
        installLauncherApp("w.first", "First")
        val m = AppManager(ctx)
        runBlocking { m.loadInstalledApps() }
        installLauncherApp("w.added", "Added")
        m.startWatchingPackages()
        ctx.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:w.added")))
        waitFor { "w.added" in meta() } // the disk cache is the rescan's last write
        m.stopWatchingPackages()
        // Sorted by label, "Added" comes before "First".
        assertEquals(listOf("w.added", "w.first"), pkgs(m.allApps))
    }

    @Test
    fun vaultHidesAppFromListsAndScansAndUnhideBringsItBack() {
        installLauncherApp("v.keep", "Keep")
        installLauncherApp("v.secret", "Secret")
        val m = AppManager(ctx)
        runBlocking { m.loadInstalledApps() }
        val secret = "v.secret"
        // With only two apps installed, the secret starts in both the dock and the home list.
        assertTrue(secret in pkgs(m.dockApps) && secret in pkgs(m.homeApps))
        val calc = prefs("calc_vault_prefs")
        // Six stores the test expects to agree: the manager's own query, its hidden set, the
        // quoted package in the JSON string, the two preference sets and the per-package flag.
        val hiddenEverywhere = {
            listOf(m.isPackageHidden(secret), secret in m.getHiddenPackages(),
                "\"$secret\"" in calc.getString("hidden_packages_json", "")!!,
                secret in calc.getStringSet("hidden_packages_set", emptySet())!!,
                secret in prefs("vault_prefs").getStringSet("hidden_apps", emptySet())!!,
                calc.getBoolean("app_hidden_default_$secret", false))
        }
        // Each rescan bumps appsVersion twice, and hide and unhide once themselves.
        fun vault(hide: Boolean) {
            // By the rule stated above, v + 3 means the hide or unhide bump plus one full rescan.
            val v = m.appsVersion
            if (hide) m.hideAppInVault(secret) else m.unhideAppFromVault(secret)
            assertEquals(List(6) { hide }, hiddenEverywhere())
            if (hide) {
                // Hiding drops the app from allApps at once, before any rescan.
                assertEquals(listOf("v.keep"), pkgs(m.allApps))
                assertFalse(secret in pkgs(m.dockApps + m.homeApps) || secret in meta() ||
                    secret in prefs("nova_dock_apps").getString("packages", "")!!)
            }
            waitFor { m.appsVersion >= v + 3 }
            assertEquals(!hide, secret in pkgs(m.allApps))
        }
        vault(hide = true)
        // A direct scan also skips the hidden package.
        assertFalse(secret in pkgs(runBlocking { m.loadInstalledApps() }))
        vault(hide = false)
        // Hiding again must clear the user-unhidden flag, which would otherwise win.
        vault(hide = true)
    }

    @Test
    fun hiddenPackagesAndIsPackageHiddenAgreeOnEverySource() {
        // The JSON value mixes double and single quotes; both packages count as hidden.
        prefs("calc_vault_prefs").edit()
            .putString("hidden_packages_json", "[\"h.json\", 'h.single']")
            .putStringSet("hidden_packages_set", setOf("h.calcset", "h.back"))
            .putBoolean("app_hidden_default_h.flag", true)
            .putBoolean("app_hidden_default_h.off", false)
            .putBoolean("app_unhidden_user_h.back", true)
            .putBoolean("app_unhidden_user_h.vault2", true)
            .commit()
        prefs("vault_prefs").edit().putStringSet("hidden_apps", setOf("h.vault", "h.vault2")).commit()
        val m = AppManager(ctx)

        val hidden = m.getHiddenPackages()
        assertEquals(setOf("h.json", "h.single", "h.calcset", "h.flag", "h.vault"), hidden)
        // Besides the hidden ones, h.off has its flag false, h.back and h.vault2 carry the
        // user-unhidden flag, and "h.jso", "h" and "" are only fragments; none of these may count
        // as hidden.
        for (pkg in hidden + listOf("h.off", "h.back", "h.vault2", "h.jso", "h", "")) {
            assertEquals(pkg, pkg in hidden, m.isPackageHidden(pkg))
        }
    }

    @Test
    fun mostUsedAppsRankByUsageStatsThenLaunchCountsThenCommonApps() {
        val m = AppManager(ctx)
        m.allApps.addAll(listOf(app("u.zeta"), app("u.cam", "Camera"),
            app("u.web", "Chrome Beta"), app("u.wa", "WhatsApp"), app("u.calc")))
        fun top(n: Int) = pkgs(m.getMostUsedApps(n))

        // No usage data: common apps in keyword order, then allApps order.
        assertEquals(listOf("u.wa", "u.web", "u.cam", "u.zeta"), top(4))
        // With no usage data, WhatsApp, Chrome Beta and Camera come first in that order and u.zeta
        // pads from allApps; asking for nine gives all five and no more.
        assertEquals(5, top(9).size)

        // Launched apps lead (ComparatorsTest checks their order); the rest pad in allApps order.
        m.recordAppLaunch("u.calc")
        // One launch puts u.calc first, and the rest pad in allApps order, so the common-app order
        // no longer applies.
        val byCounts = listOf("u.calc", "u.zeta", "u.cam", "u.web")
        assertEquals(byCounts, top(4))

        // Usage stats that hold no foreground time are ignored.
        val appOps = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        fun permit(mode: Int) = appOps.setMode(OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, mode)
        permit(MODE_ALLOWED)
        val usm = shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
        val (now, day) = System.currentTimeMillis() to 86_400_000L
        // Each entry covers the day up to one minute ago.
        fun stats(pkg: String, fg: Long, last: Long) = usm.addUsageStats(UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - day)
                .setLastTimeStamp(now - 60_000).setTotalTimeInForeground(fg).setLastTimeUsed(last).build())
        // Zero foreground time, so u.wa must not change the launch-count order.
        stats("u.wa", 0, now - 120_000)
        assertEquals(byCounts, top(4))

        // With foreground time: most time first, padded by last use, then in allApps order.
        stats("u.web", 5_000, now - day)
        // u.calc's 9 s beats u.web's 5 s; u.wa, whose last use was two minutes ago, pads next,
        // then u.zeta in allApps order.
        stats("u.calc", 9_000, now - day)
        assertEquals(listOf("u.calc", "u.web", "u.wa", "u.zeta"), top(4))

        // Without the permission the stats are not read.
        permit(MODE_IGNORED)
        // With usage access denied, the launch-count order returns.
        assertEquals(byCounts, top(4))
    }

    @Test
    fun dockHoldsFourEvictingTheLastAndHomeHoldsEightInUserOrder() {
        val m = AppManager(ctx)
        val a = (1..10).map { app("d.a$it") }
        m.allApps.addAll(a)

        // The dock, the isDockApp flags (dock icons stay put while home scrolls) and prefs agree.
        fun dock(vararg n: Int) {
            // The vararg numbers name the apps d.aN in dock order.
            val expected = n.map { "d.a$it" }
            assertEquals(expected, pkgs(m.dockApps))
            // Exactly the dock apps carry the isDockApp flag.
            assertEquals(expected.toSet(), pkgs(a.filter { it.isDockApp }).toSet())
            assertEquals(expected.joinToString(","), prefs("nova_dock_apps").getString("packages", null))
        }
        // An empty dock is first seeded with the default four, both when removing and when adding.
        m.removeAppFromDock(a[2])
        // The seed is d.a1 to d.a4, the first four apps; removing d.a3 leaves 1, 2, 4.
        dock(1, 2, 4)
        assertTrue(m.addAppToDock(a[5]))
        dock(1, 2, 4, 6)
        // The dock is full, so d.a6 in last place is evicted for d.a8.
        assertTrue(m.addAppToDock(a[7]))
        dock(1, 2, 4, 8)
        // A new object with a package already docked is refused.
        assertFalse(m.addAppToDock(app("d.a1")))
        listOf(0, 1, 3, 7).forEach { m.removeAppFromDock(a[it]) }
        dock()
        // The emptied dock is seeded again with d.a1 to d.a4, then the last seed, d.a4, gives way
        // to d.a10.
        assertTrue(m.addAppToDock(a[9]))
        dock(1, 2, 3, 10)

        a.take(8).forEach { assertTrue(m.addAppToHome(it)) }
        // Home takes eight apps, then refuses a ninth and a duplicate package.
        assertFalse(m.addAppToHome(a[8]) || m.addAppToHome(app("d.a1")))
        // Moving index 0 to 2 turns 1, 2, 3 into 2, 3, 1; the next two calls, with indices 8 and
        // -1 out of range, leave the list unchanged.
        m.reorderHomeApps(0, 2)
        m.reorderHomeApps(0, 8)
        m.reorderHomeApps(-1, 0)
        assertEquals(listOf(2, 3, 1, 4, 5, 6, 7, 8).map { "d.a$it" }, pkgs(m.homeApps))
        m.removeAppFromHome(a[4])
        // Removing d.a5 frees a slot, so d.a10 fits.
        assertTrue(m.addAppToHome(a[9]))
        assertEquals(pkgs(m.homeApps).joinToString(","), prefs("nova_home_apps").getString("packages", null))
    }

    @Test
    fun addingToAnEmptyDockWhileARescanHoldsTheAppListDoesNotDeadlock() {
        val m = AppManager(ctx)
        val a = (1..5).map { app("k.a$it") }
        m.allApps.addAll(a)
        val adder = Thread { m.addAppToDock(a[4]) }
        // Holds allApps as loadInstalledApps does, and reloads the dock once the adder waits or is done.
        val rescan = Thread {
            synchronized(m.allApps) {
                adder.start()
                // Waits until the adder is stuck on the monitor or has finished.
                while (adder.state != Thread.State.BLOCKED && adder.state != Thread.State.TERMINATED) Thread.sleep(1)
                m.loadDockApps()
            }
        }
        // Daemon threads so a deadlock cannot keep the JVM alive.
        listOf(adder, rescan).forEach { it.isDaemon = true }
        rescan.start()
        listOf(rescan, adder).forEach { it.join(10_000) }
        // Both threads ending within the joins shows no deadlock.
        assertFalse(rescan.isAlive || adder.isAlive)
        assertTrue("k.a5" in pkgs(m.dockApps))
    }

    @Test
    fun groupsGoWhenEmptyGetADefaultNameAndLoadOnlyKnownApps() {
        val m = AppManager(ctx)
        val (a, b, c) = listOf(app("g.a"), app("g.b"), app("g.c"))
        m.allApps.addAll(listOf(a, b, c))

        val g = m.createGroup("Work", a, b)
        // A second object with a package already in the group is ignored.
        m.addAppToGroup(g, app("g.a"))
        assertEquals(listOf(a, b), g.apps)
        // A blank name falls back to "Group"; other names are trimmed.
        assertEquals(listOf("Group", "Play"), listOf("   ", "  Play ").map { m.renameGroup(g, it); g.name })
        m.removeAppFromGroup(g, "g.a")
        assertEquals(listOf(g), m.appGroups.toList())
        m.removeAppFromGroup(g, "g.b")
        // Removing the last app deletes the group.
        assertTrue(m.appGroups.isEmpty())
        // The stored set is written empty rather than removed.
        assertEquals(emptySet<String>(), prefs("nova_groups").getStringSet("groups", null))

        val kept = m.createGroup("Kept", a, c)
        m.setGroupOnHome(kept, true)
        val stored = prefs("nova_groups").getStringSet("groups", null)!!
        // Records are id, name, comma-separated packages and a folder flag joined by ":::"; g1
        // mixes an unknown and a known package, g2 holds only an unknown one, and "bad" has no
        // fields.
        prefs("nova_groups").edit().putStringSet("groups", stored + setOf(
            "g1:::Mixed:::g.gone,g.b:::false", "g2:::Ghost:::g.gone", "bad")).commit()
        m.loadGroups()
        // The saved group comes back intact, g1 keeps only g.b, and g2 and "bad" are dropped.
        assertEquals(listOf(listOf(kept.id, "Kept", listOf(a, c), true), listOf("g1", "Mixed", listOf(b), false)),
            m.appGroups.sortedBy { it.name }.map { listOf(it.id, it.name, it.apps.toList(), it.isFolderOnHome) })
    }

    @Test
    fun launchFallsBackToThePackageLaunchIntentWhenTheComponentCannotStart() {
        installLauncherApp("l.app", "Launchy")
        val shadowApp = shadowOf(ctx)
        // Makes startActivity throw for intents that resolve to no activity, so the fallback path
        // gets exercised.
        shadowApp.checkActivities(true)
        val m = AppManager(ctx)
        val main = ComponentName("l.app", "l.app.Main")

        m.launchApp(app("l.app"))
        val direct = shadowApp.nextStartedActivity
        assertTrue(direct.component == main && direct.flags and Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED != 0)

        // The activity name no longer resolves, so the package's launch intent, which points at
        // l.app.Main, starts instead.
        m.launchApp(App3DObject("l.app", "l.app.Removed", "Launchy"))
        val fallback = shadowApp.nextStartedActivity
        assertTrue(fallback.component == main && fallback.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Neither route resolves: nothing starts and nothing is thrown.
        m.launchApp(app("l.gone"))
        assertNull(shadowApp.nextStartedActivity)

        val usage = prefs("nova_usage_prefs")
        // Launches are counted even when nothing starts: two for l.app, one for l.gone.
        assertEquals(listOf(2, 1), listOf(usage.getInt("count_l.app", 0), usage.getInt("count_l.gone", 0)))
    }
}
