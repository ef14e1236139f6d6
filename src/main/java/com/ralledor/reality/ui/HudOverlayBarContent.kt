/*
 * Stores the overlay bar's context, renderer, manager, engine, query, category and callbacks, all
 * fixed at construction, and replays them into HudOverlayBar when invoked inside composition.
 */
package com.ralledor.reality.ui

import android.content.Context
import androidx.compose.runtime.Composable
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppCategory
import com.ralledor.reality.objects.AppGroup
import com.ralledor.reality.physics.LauncherGravityEngine

/**
 * Holds every HudOverlayBar argument so the bar can be invoked with no arguments.
 */
internal class HudOverlayBarContent(
    private val context: Context,
    private val renderer: NovaRenderer,
    private val manager: AppManager,
    private val engine: LauncherGravityEngine,
    private val query: String,
    private val onSelectApp: (App3DObject) -> Unit,
    private val category: AppCategory,
    private val onSelectFolder: (AppGroup) -> Unit,
    private val onDismiss: () -> Unit,
    private val onInspect: (App3DObject) -> Unit,
    private val onLaunch: (App3DObject) -> Unit,
    private val onOpen: (App3DObject) -> Unit,
    private val onReleaseApp: (App3DObject) -> Unit,
) {

    /**
     * onSelectApp, onInspect, onLaunch, onOpen and onReleaseApp all take (App3DObject) -> Unit, so
     * swapping any two compiles without error and only misroutes events at run time.
     */
    @Composable
    operator fun invoke() {
        // Arguments go by position, so the constructor order must match HudOverlayBar's
        // parameters.
        HudOverlayBar(context, renderer, manager, engine, query, onSelectApp, category, onSelectFolder, onDismiss, onInspect, onLaunch, onOpen, onReleaseApp)
    }
}
