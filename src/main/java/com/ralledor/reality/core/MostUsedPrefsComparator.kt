/*
 * Orders apps most-used first using per-package launch counts and last-used values stored in
 * shared preferences. The count is multiplied by 10^12 so it normally outweighs recency.
 */
package com.ralledor.reality.core

import android.content.SharedPreferences
import com.ralledor.reality.objects.App3DObject
import java.util.Comparator

// Comparator for SharedPreferences-based Most Used
class MostUsedPrefsComparator(private val prefs: SharedPreferences) : Comparator<App3DObject> {
    override fun compare(o1: App3DObject, o2: App3DObject): Int {
        // The Int count is widened to Long before adding last_used; unknown packages score 0, and
        // comparing score2 with score1 sorts in descending order.
        val score2 = prefs.getInt("count_${o2.packageName}", 0) * 1000000000000L + prefs.getLong("last_used_${o2.packageName}", 0L)
        val score1 = prefs.getInt("count_${o1.packageName}", 0) * 1000000000000L + prefs.getLong("last_used_${o1.packageName}", 0L)
        return score2.compareTo(score1)
    }
}
