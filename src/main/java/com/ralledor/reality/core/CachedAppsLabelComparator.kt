/*
 * Orders apps alphabetically by label without regard to case, comparing lowercased labels.
 */
package com.ralledor.reality.core

import com.ralledor.reality.objects.App3DObject
import java.util.Comparator

class CachedAppsLabelComparator : Comparator<App3DObject> {
    override fun compare(o1: App3DObject, o2: App3DObject): Int {
        return o1.label.lowercase().compareTo(o2.label.lowercase())
    }
}
