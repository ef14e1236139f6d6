/*
 * Wraps another comparator and breaks its ties by lastTimeUsed from the usage map, most recent
 * first. Packages missing from the map count as 0, so they sort last among the tied apps.
 */
package com.ralledor.reality.core

import android.app.usage.UsageStats
import com.ralledor.reality.objects.App3DObject
import java.util.Comparator

class MostUsedThenComparator(
    private val thenComparator: Comparator<App3DObject>,
    private val statsMap: Map<String, UsageStats>
) : Comparator<App3DObject> {
    override fun compare(o1: App3DObject, o2: App3DObject): Int {
        var res = thenComparator.compare(o1, o2)
        if (res == 0) {
            val ts2 = statsMap[o2.packageName]?.lastTimeUsed ?: 0L
            val ts1 = statsMap[o1.packageName]?.lastTimeUsed ?: 0L
            res = ts2.compareTo(ts1)
        }
        return res
    }
}
