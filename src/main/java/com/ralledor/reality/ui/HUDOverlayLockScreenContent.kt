/*
 * Forwards the shared time, date and motion states, together with the battery values and unlock
 * callback, into LockScreenView as content for an animated visibility block.
 */
package com.ralledor.reality.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralledor.reality.graphics.NovaRenderer

internal class HUDOverlayLockScreenContent(
    private val renderer: NovaRenderer,
    private val batteryPct: Int,
    private val isCharging: Boolean,
    private val onUnlock: () -> Unit,
    private val timeText: MutableState<String>,
    private val dateText: MutableState<String>,
    private val motionEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The state values are read at each composition, so changes recompose the view; battery
        // level and charging state stay as they were when this object was built.
        LockScreenView(
            renderer,
            timeText.value,
            dateText.value,
            batteryPct,
            isCharging,
            motionEnabled.value,
            onUnlock
        )
    }
}
