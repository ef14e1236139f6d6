/*
 * Orders apps by total foreground time from a usage-stats map, longest first; packages absent from
 * the map count as zero and tie with one another.
 */
package com.ralledor.reality.core

import android.app.usage.UsageStats
import com.ralledor.reality.objects.App3DObject
import java.util.Comparator

// Comparator for UsageStats-based Most Used
class MostUsedStatsComparator(private val statsMap: Map<String, UsageStats>) : Comparator<App3DObject> {
    override fun compare(o1: App3DObject, o2: App3DObject): Int {
        val time2 = statsMap[o2.packageName]?.totalTimeInForeground ?: 0L
        val time1 = statsMap[o1.packageName]?.totalTimeInForeground ?: 0L
        return time2.compareTo(time1)
    }
}
