/*
 * Wraps an app or an app group as one drawer grid entry; the id prefix keeps an app and a folder
 * with equal keys distinct.
 */
package com.ralledor.reality.ui

import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppGroup

internal sealed class DrawerGridItem {
    data class App(val app: App3DObject) : DrawerGridItem()
    data class Folder(val group: AppGroup) : DrawerGridItem()

    val id: String
        get() = when (this) {
            is App -> "app_${app.packageName}"
            is Folder -> "folder_${group.id}"
        }
}
