package com.ralledor.reality.ui

import android.content.Context
import androidx.compose.runtime.Composer
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.WorldTheme

/**
 * Captures every HudThemePanel argument so the panel can run as a (Composer, Int) content
 * function.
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
    private val showGrid: Boolean,
    private val onGridChange: (Boolean) -> Unit,
    private val showNames: Boolean,
    private val onNamesChange: (Boolean) -> Unit,
    private val showBadges: Boolean,
    private val onBadgesChange: (Boolean) -> Unit,
    private val onClose: () -> Unit,
    private val mask: Int,
    private val mask1: Int,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // The Boolean flags and their (Boolean) -> Unit callbacks have matching types, so pairs
        // must stay in positional order.
        HudThemePanel(context, manager, theme, onThemeSelected, isDark, onWallpaperChange, scale, onScaleChange, showGrid, onGridChange, showNames, onNamesChange, showBadges, onBadgesChange, onClose, mask, mask1, p1, p2)
    }
}
