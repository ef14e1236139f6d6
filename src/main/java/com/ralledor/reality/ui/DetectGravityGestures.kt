/*
 * Routes pointer gestures on one drawer grid item either to launcher callbacks or to the gravity
 * engine's body-drag handlers, keyed by the item's id.
 */
package com.ralledor.reality.ui

import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppGroup
import com.ralledor.reality.physics.LauncherGravityEngine

internal suspend fun PointerInputScope.detectGravityGestures(
    engine: LauncherGravityEngine,
    gridItem: DrawerGridItem,
    onCloseDrawer: () -> Unit,
    onLaunchApp: (App3DObject) -> Unit,
    onOpenFolder: (AppGroup) -> Unit,
    onInspectApp: (App3DObject) -> Unit
) {
    // With gravity off, the function returns at once and no gestures are detected for this item.
    if (!engine.isGravityActive) return

    // Taps open an app or a folder by item kind, and long presses inspect apps only. Drag start,
    // moves and end velocities all go to the engine for this item's id.
    detectTapLongPressAndFling(
        onTap = {
            when (gridItem) {
                is DrawerGridItem.App -> onLaunchApp(gridItem.app)
                is DrawerGridItem.Folder -> onOpenFolder(gridItem.group)
            }
        },
        onLongPress = {
            val app = (gridItem as? DrawerGridItem.App)?.app ?: return@detectTapLongPressAndFling
            onInspectApp(app)
        },
        onDragStart = {
            engine.onBodyDragStart(gridItem.id)
        },
        onDrag = { dragAmount ->
            engine.onBodyDrag(gridItem.id, dragAmount.x, dragAmount.y)
        },
        onDragEnd = { velX, velY ->
            engine.onBodyDragEnd(gridItem.id, velX, velY)
        },
        allowFling = true,
        allowLongPress = true,
        onCloseDrawer = onCloseDrawer
    )
}
