/*
 * Groups App3DObject entries under a name and a random UUID id; addApp skips an app whose
 * packageName is already listed, and removeApp drops every match.
 */
package com.ralledor.reality.objects

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

data class AppGroup(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    val apps: MutableList<App3DObject> = CopyOnWriteArrayList(),
    var isFolderOnHome: Boolean = false
) {
    fun addApp(app: App3DObject) {
        if (apps.none { it.packageName == app.packageName }) apps.add(app)
    }

    fun removeApp(packageName: String) {
        apps.removeAll { it.packageName == packageName }
    }
}
