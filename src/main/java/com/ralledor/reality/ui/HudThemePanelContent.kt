/*
 * Stores theme, wallpaper, scale, motion, name and sticky-note settings with their change
 * callbacks, all fixed at construction, and replays them into HudThemePanel when invoked in
 * composition.
 */
package com.ralledor.reality.ui

import android.content.Context
import androidx.compose.runtime.Composable
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.WorldTheme

/**
 * Captures every HudThemePanel argument so the panel can be invoked with no arguments.
 */
internal class HudThemePanelContent(
    private val context: Context,
    private val manager: AppManager,
    private val theme: WorldTheme,
    private val onThemeSelected: (WorldTheme) -> Unit,
    private val isDark: Boolean,
    private val onWallpaperChange: (String) -> Unit,
    private val scale: Float,
    private val onScaleChange: (Float) -> Unit,
    private val motionEnabled: Boolean,
    private val onMotionChange: (Boolean) -> Unit,
    private val showNames: Boolean,
    private val onNamesChange: (Boolean) -> Unit,
    private val showStickyNote: Boolean,
    private val onStickyNoteChange: (Boolean) -> Unit,
    private val onClose: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Arguments go by position. isDark, motionEnabled, showNames and showStickyNote are all
        // Boolean, and onMotionChange, onNamesChange and onStickyNoteChange share (Boolean) ->
        // Unit, so a reordering compiles silently.
        HudThemePanel(context, manager, theme, onThemeSelected, isDark, onWallpaperChange, scale, onScaleChange, motionEnabled, onMotionChange, showNames, onNamesChange, showStickyNote, onStickyNoteChange, onClose)
    }
}
