/*
 * Follows the down pointer across events until it lifts, turns into a swipe, or moves past
 * touchSlop. The last change seen and which of these exits happened also go back to the caller
 * through the Ref arguments.
 */
package com.ralledor.reality.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Ожидание до Up или выхода за touchSlop: возвращает change, либо null если указатель пропал,
 * был свайп вниз или горизонтальный свайп.
 */
internal suspend fun AwaitPointerEventScope.awaitTapLongPressSwipeResult(
    currentChange: Ref.ObjectRef<PointerInputChange>,
    isPointerUp: Ref.BooleanRef,
    down: PointerInputChange,
    onSwipeDown: (() -> Unit)?,
    touchSlop: Float,
    swipedDown: Ref.BooleanRef,
    isHorizontalScrollable: Boolean
): PointerInputChange? {
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.find { it.id == down.id } ?: return null
        currentChange.element = change
        if (!change.pressed) {
            isPointerUp.element = true
            return change
        }
        val dx = change.position.x - down.position.x
        val dy = change.position.y - down.position.y
        // A downward swipe counts only if onSwipeDown exists and the motion is mostly vertical and
        // past 0.7 of touchSlop. With touchSlop 10, dy 8 and dx 5 qualify, since 8 > 4.5 and 8 >
        // 7.
        if (onSwipeDown != null && dy > 0 && dy > abs(dx) * 0.9f && dy > touchSlop * 0.7f) {
            swipedDown.element = true
            return null
        }
        // Горизонтальный свайп при прокручиваемом содержимом — результат null.
        if (isHorizontalScrollable && abs(dx) > abs(dy) * 0.9f && abs(dx) > touchSlop * 0.6f) {
            return null
        }
        // Any other movement returns the change once the total distance exceeds touchSlop.
        if (Offset(dx, dy).getDistance() > touchSlop) return change
    }
}
