package com.ralledor.reality.ui

import androidx.compose.runtime.Composable
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.physics.LauncherGravityEngine

/**
 * Captures every HudSearchHeader argument so the header can be invoked with no arguments.
 */
internal class HudSearchHeaderContent(
    private val renderer: NovaRenderer,
    private val manager: AppManager,
    private val engine: LauncherGravityEngine,
    private val title: String,
    private val subtitle: String,
    private val itemCount: Int,
    private val query: String,
    private val enabled: Boolean,
    private val x: Float,
    private val y: Float,
    private val onQueryChange: (String, Boolean) -> Unit,
    private val active: Boolean,
    private val hint: String,
    private val width: Float,
    private val height: Float,
    private val onSubmit: (String, Boolean) -> Unit,
    private val onClear: () -> Unit,
    private val onFocus: () -> Unit,
    private val columns: Int,
    private val onZeroGravityChange: (Boolean, Int) -> Unit,
    private val onCancel: () -> Unit,
    private val onDone: () -> Unit,
    private val onTopBound: (Float) -> Unit,
    private val onBottomBound: (Float) -> Unit,
    private val onBoundsWidth: (Float) -> Unit,
    private val onReset: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // x, y, width and height are all Float. onTopBound, onBottomBound and onBoundsWidth share one
        // type, as do onQueryChange and onSubmit. A reordering here would compile without error.
        HudSearchHeader(renderer, manager, engine, title, subtitle, itemCount, query, enabled, x, y, onQueryChange, active, hint, width, height, onSubmit, onClear, onFocus, columns, onZeroGravityChange, onCancel, onDone, onTopBound, onBottomBound, onBoundsWidth, onReset)
    }
}
