package com.ralledor.reality.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import kotlin.jvm.internal.Ref

/**
 * One gesture at a time: a tap, a long press (held past the long-press timeout without moving),
 * a swipe down (onCloseDrawer), or a drag reported as deltas and ended with its fling velocity in
 * px/s (zero when flings are not allowed). A horizontal swipe over scrollable content is left to
 * the scroller.
 */
internal suspend fun PointerInputScope.detectTapLongPressAndFling(
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: (Float, Float) -> Unit,
    allowFling: Boolean,
    allowLongPress: Boolean,
    onCloseDrawer: (() -> Unit)?,
    isHorizontalScrollable: Boolean = false
) = awaitEachGesture {
    val down = awaitFirstDown()
    val currentChange = Ref.ObjectRef<PointerInputChange>().apply { element = down }
    val isPointerUp = Ref.BooleanRef()
    val swipedDown = Ref.BooleanRef()
    val slop = viewConfiguration.touchSlop
    var decided = !allowLongPress
    val result = if (allowLongPress) {
        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            awaitTapLongPressSwipeResult(currentChange, isPointerUp, down, onCloseDrawer, slop, swipedDown, isHorizontalScrollable)
                .also { decided = true }
        }
    } else {
        awaitTapLongPressSwipeResult(currentChange, isPointerUp, down, onCloseDrawer, slop, swipedDown, isHorizontalScrollable)
    }
    when {
        swipedDown.element -> onCloseDrawer?.invoke()
        !decided -> {
            onLongPress()
            // The rest of a long press is consumed so nothing under it reacts.
            do {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
            } while (event.changes.any { it.pressed })
        }
        isPointerUp.element -> {
            result?.consume()
            onTap()
        }
        result != null -> {
            val tracker = VelocityTracker()
            tracker.addPointerInputChange(down)
            tracker.addPointerInputChange(result)
            onDragStart()
            result.consume()
            onDrag(result.position - down.position)
            drag(down.id) { change ->
                tracker.addPointerInputChange(change)
                onDrag(change.positionChange())
                change.consume()
            }
            val velocity = if (allowFling) tracker.calculateVelocity() else null
            onDragEnd(velocity?.x ?: 0f, velocity?.y ?: 0f)
        }
    }
}
