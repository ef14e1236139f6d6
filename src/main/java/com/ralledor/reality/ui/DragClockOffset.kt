/*
 * Turns drag gestures into a clock offset held in two caller-owned float states. Every drag step
 * is reported to onClockOffsetChange, and only the end of the drag saves the final pair through
 * appManager.saveClockOffset.
 */
package com.ralledor.reality.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralledor.reality.core.AppManager
import kotlin.math.abs

/** Перетаскивание виджета часов; при отпускании смещение сохраняется. */
internal suspend fun PointerInputScope.detectClockOffsetDrag(
    onClockOffsetChange: (Float, Float) -> Unit,
    appManager: AppManager,
    localClockOffsetX: MutableFloatState,
    localClockOffsetY: MutableFloatState
) {
    // Each step clamps X to -500..500 and Y to -200..1300. On release, an X smaller than 35 in
    // magnitude snaps to 0 (20 or -34 both become 0) before the final report and save.
    detectDragGestures(
        onDragEnd = {
            if (abs(localClockOffsetX.floatValue) < 35f) localClockOffsetX.floatValue = 0f
            onClockOffsetChange(localClockOffsetX.floatValue, localClockOffsetY.floatValue)
            appManager.saveClockOffset(localClockOffsetX.floatValue, localClockOffsetY.floatValue)
        },
        onDrag = { change, dragAmount ->
            change.consume()
            localClockOffsetX.floatValue =
                (localClockOffsetX.floatValue + dragAmount.x).coerceIn(-500f, 500f)
            localClockOffsetY.floatValue =
                (localClockOffsetY.floatValue + dragAmount.y).coerceIn(-200f, 1300f)
            onClockOffsetChange(localClockOffsetX.floatValue, localClockOffsetY.floatValue)
        }
    )
}
