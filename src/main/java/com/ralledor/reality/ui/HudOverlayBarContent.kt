package com.ralledor.reality.ui

import android.content.Context
import androidx.compose.runtime.Composer
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppCategory
import com.ralledor.reality.objects.AppGroup
import com.ralledor.reality.physics.LauncherGravityEngine

/**
 * Holds every HudOverlayBar argument so the bar can be passed wherever a (Composer, Int) content
 * function is expected.
 */
internal class HudOverlayBarContent(
    private val context: Context,
    private val renderer: NovaRenderer,
    private val manager: AppManager,
    private val engine: LauncherGravityEngine,
    private val label: String,
    private val onSelectApp: (App3DObject) -> Unit,
    private val category: AppCategory,
    private val onSelectFolder: (AppGroup) -> Unit,
    private val onDismiss: () -> Unit,
    private val onInspect: (App3DObject) -> Unit,
    private val onLaunch: (App3DObject) -> Unit,
    private val onOpen: (App3DObject) -> Unit,
    private val onMove: (App3DObject) -> Unit,
    private val mask: Int,
    private val mask1: Int,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // Arguments go by position, so the constructor order must match HudOverlayBar's
        // parameters. mask and mask1 are forwarded unchanged.
        HudOverlayBar(context, renderer, manager, engine, label, onSelectApp, category, onSelectFolder, onDismiss, onInspect, onLaunch, onOpen, onMove, mask, mask1, p1, p2)
    }
}
