/*
 * Defers a HudAppItem call: all values are fixed at construction, and invoking the object replays
 * them into one composable call.
 */
package com.ralledor.reality.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.ralledor.reality.objects.App3DObject

/**
 * Binds the RowScope receiver and every HudAppItem argument so the item can be invoked with no
 * arguments.
 */
internal class HudAppItemContent(
    private val scope: RowScope,
    private val app: App3DObject,
    private val selected: Boolean,
    private val pinned: Boolean,
    private val running: Boolean,
    private val alpha: Float,
    private val scale: Float,
    private val modifier: Modifier,
    private val onSelect: (App3DObject) -> Unit,
    private val onLaunch: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onDragStart: () -> Unit,
    private val onDrag: (Offset) -> Unit,
    private val onDragEnd: (Offset) -> Unit,
    private val onClose: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Arguments go by position. selected, pinned and running are Boolean, and alpha and scale
        // are Float. onLaunch, onLongPress, onDragStart and onClose share () -> Unit, and onDrag
        // and onDragEnd share (Offset) -> Unit, so a swap here compiles unnoticed.
        HudAppItem(scope, app, selected, pinned, running, alpha, scale, modifier, onSelect, onLaunch, onLongPress, onDragStart, onDrag, onDragEnd, onClose)
    }
}
