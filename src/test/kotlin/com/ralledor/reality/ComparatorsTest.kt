/*
 * Sorts five app objects with each comparator in the core package and checks the resulting label
 * order. Labels mix upper and lower case, and each package name equals its label, so the
 * preference keys and usage-stat maps are keyed by those same strings. UsageStats objects come
 * from Robolectric's builder, with only foreground time and last use set.
 */
package com.ralledor.reality

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralledor.reality.core.*
import com.ralledor.reality.objects.App3DObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class ComparatorsTest {
    /**
     * Using the label as package name lets preference keys such as "count_apple" match the items.
     */
    private val apps = listOf("banana", "Cherry", "apple", "Date", "elder").map { App3DObject(it, "$it.Main", it) }
    private fun order(c: Comparator<App3DObject>) = apps.sortedWith(c).map { it.label }
    private fun stats(pkg: String, fg: Long, last: Long) = pkg to
        UsageStatsBuilder.newBuilder().setPackageName(pkg).setTotalTimeInForeground(fg).setLastTimeUsed(last).build()

    @Test
    fun labelComparatorsIgnoreCase() {
        val alphabetical = listOf("apple", "banana", "Cherry", "Date", "elder")
        // A case-sensitive sort would put "Cherry" and "Date" ahead of the lowercase labels.
        assertEquals(alphabetical, order(CachedAppsLabelComparator()))
        assertEquals(alphabetical, order(InstalledAppsLabelComparator()))
    }

    @Test
    fun launchCountsRankByCountThenLastUseHighestFirst() {
        val (now, day) = System.currentTimeMillis() to 86_400_000L
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ranks", 0)
        prefs.edit()
            .putInt("count_apple", 1).putLong("last_used_apple", now)
            .putInt("count_Date", 40).putLong("last_used_Date", now - 400 * day)
            .putInt("count_elder", 3).putLong("last_used_elder", now - 2 * day)
            .putInt("count_Cherry", 3).putLong("last_used_Cherry", now - day)
            .commit()
        // Date's 40 launches win despite a use 400 days old; Cherry and elder tie at 3, and
        // Cherry, used a day ago rather than two, comes first; banana, with no count, is last.
        assertEquals(listOf("Date", "Cherry", "elder", "apple", "banana"), order(MostUsedPrefsComparator(prefs)))
    }

    @Test
    fun usageStatsRankByForegroundTimeAndBreakTiesByLastUse() {
        // Date has zero foreground time and elder has no entry at all.
        val map = mapOf(stats("apple", 10, 9), stats("banana", 10, 5), stats("Cherry", 20, 1), stats("Date", 0, 50))
        val byTime = MostUsedStatsComparator(map)
        // Stable: equal times keep the input order.
        assertEquals(listOf("Cherry", "banana", "apple", "Date", "elder"), order(byTime))
        // The apple and banana tie at 10 is broken by last use, 9 before 5.
        assertEquals(listOf("Cherry", "apple", "banana", "Date", "elder"), order(MostUsedThenComparator(byTime, map)))
        // With a first comparator that always ties, last use alone decides: 50, 9, 5, 1, then
        // elder with no entry.
        assertEquals(listOf("Date", "apple", "banana", "Cherry", "elder"), order(MostUsedThenComparator({ _, _ -> 0 }, map)))
    }
}
