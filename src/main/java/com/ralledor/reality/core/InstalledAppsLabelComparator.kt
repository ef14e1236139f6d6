/*
 * Sorts apps by lowercased label, so labels that differ only in case compare as equal.
 */
package com.ralledor.reality.core

import com.ralledor.reality.objects.App3DObject
import java.util.Comparator

class InstalledAppsLabelComparator : Comparator<App3DObject> {
    override fun compare(o1: App3DObject, o2: App3DObject): Int {
        val l1 = o1.label.lowercase()
        val l2 = o2.label.lowercase()
        return l1.compareTo(l2)
    }
}
