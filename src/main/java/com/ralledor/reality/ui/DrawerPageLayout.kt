/*
 * Places one drawer page on a grid and writes the positions into the engine's body map, re-homing
 * known bodies only while the simulation is idle.
 */
package com.ralledor.reality.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.ralledor.reality.physics.GravityBodyState
import com.ralledor.reality.physics.LauncherGravityEngine

/** Places the page's items on a 4x5 grid, creating gravity bodies or moving existing ones home. */
internal fun layoutDrawerPage(
    screenWidthPx: Float,
    screenHeightPx: Float,
    density: Density,
    pageItems: List<DrawerGridItem>,
    engine: LauncherGravityEngine
) {
    // A zero or negative size leaves the page unplaced.
    if (screenWidthPx <= 0f || screenHeightPx <= 0f) return
    val columns = 4
    val cellWidth = screenWidthPx / columns
    val gridTop = screenHeightPx * 0.16f
    val gridHeight = screenHeightPx * 0.72f
    // The grid spans 16% to 88% of the height in 5 rows, so at 2000px the top is 320 and each row
    // is 288 tall.
    val rowHeight = gridHeight / 5f
    val radiusPx = with(density) { 36.dp.toPx() }

    pageItems.forEachIndexed { index, item ->
        val row = index / columns
        // Index 5 gives row 1, col 1, centred at x = cellWidth * 1.5.
        val col = index % columns
        val x = cellWidth * (col + 0.5f)
        val y = gridTop + rowHeight * (row + 0.5f)

        val existing = engine.bodies[item.id]
        if (existing == null) {
            engine.bodies[item.id] = GravityBodyState(
                id = item.id, initialX = x, initialY = y, homeX = x, homeY = y, radius = radiusPx
            )
        } else {
            // Positions are left alone while gravity runs or bodies reset home, so a relayout
            // doesn't overwrite simulated positions.
            if (!engine.isGravityActive && !engine.isResettingToHome) {
                existing.homeX = x
                existing.homeY = y
                existing.x = x
                existing.y = y
            }
        }
    }
}
