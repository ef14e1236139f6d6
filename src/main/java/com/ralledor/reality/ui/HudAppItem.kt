/*
 * Draws one app icon, with a label below it unless pinned, in an equal-weight slot of the caller's
 * Row, and turns its gestures into the HUD's callbacks. The pointer handler is keyed on the
 * package name and the selected flag, so it restarts when either changes and its tap branch sees
 * the current selection. Callbacks are read through rememberUpdatedState instead, so a new lambda
 * from the caller neither restarts nor is missed by a gesture already running.
 */
package com.ralledor.reality.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralledor.reality.objects.App3DObject

/**
 * One app icon of the home row or the dock: a tap launches it (onSelect, then onLaunch), or, while
 * it is selected, closes the selection (onClose); a long press inspects it; a drag moves it, with
 * deltas to onDrag and the release velocity to onDragEnd. Dock icons (pinned) carry no label;
 * a running app shows pressed.
 */
@Composable
fun HudAppItem(
    scope: RowScope,
    app: App3DObject,
    selected: Boolean,
    pinned: Boolean,
    running: Boolean,
    alpha: Float,
    scale: Float,
    modifier: Modifier,
    onSelect: (App3DObject) -> Unit,
    onLaunch: () -> Unit,
    onLongPress: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: (Offset) -> Unit,
    onClose: () -> Unit
) {
    // The gesture outlives recompositions, so it calls whatever callbacks were passed last.
    val select by rememberUpdatedState(onSelect)
    val launch by rememberUpdatedState(onLaunch)
    val longPress by rememberUpdatedState(onLongPress)
    val dragStart by rememberUpdatedState(onDragStart)
    val drag by rememberUpdatedState(onDrag)
    val dragEnd by rememberUpdatedState(onDragEnd)
    val close by rememberUpdatedState(onClose)
    with(scope) {
        Column(
            modifier = modifier
                .weight(1f)
                .graphicsLayer {
                    // Alpha and scale are applied in the graphics layer, so they change only how
                    // the icon is drawn; its size in the row's layout stays the same.
                    this.alpha = alpha
                    scaleX = scale
                    scaleY = scale
                }
                .pointerInput(app.packageName, selected) {
                    // allowLongPress makes the handler wait up to the long-press timeout; if no
                    // result arrives by then, onLongPress fires and the rest of that touch is
                    // consumed. allowFling passes the measured release velocity in px/s to
                    // onDragEnd rather than zero.
                    detectTapLongPressAndFling(
                        onTap = {
                            if (selected) close() else {
                                // onSelect runs before onLaunch, so the selection is recorded
                                // before the app opens.
                                select(app)
                                launch()
                            }
                        },
                        onLongPress = { longPress() },
                        onDragStart = { dragStart() },
                        onDrag = { drag(it) },
                        onDragEnd = { vx, vy -> dragEnd(Offset(vx, vy)) },
                        allowFling = true,
                        allowLongPress = true,
                        onCloseDrawer = null
                    )
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Dock icons are drawn at 52 dp and home-row icons at 58 dp; the selection drives both
            // the hovered and the focused look.
            SpatialCurvedAppIcon(
                app = app,
                size = if (pinned) 52.dp else 58.dp,
                hovered = selected,
                pressed = running,
                focused = selected
            )
            if (!pinned) {
                Spacer(Modifier.height(4.dp))
                // Only unpinned icons get a label, kept to one line and cut with an ellipsis at 72
                // dp.
                Text(
                    app.label,
                    color = Color.White,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(72.dp)
                )
            }
        }
    }
}
