/*
 * Builds the display metadata for each world: its theme, label, one-line description and accent
 * color. The private constructor means that instances are only created through all(). That
 * function needs a Context because four labels come from string resources. The other two labels
 * and all six descriptions are fixed English text.
 */
package com.ralledor.reality.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.ralledor.reality.R
import com.ralledor.reality.core.WorldTheme

internal data class ThemeMeta private constructor(
    val theme: WorldTheme,
    val name: String,
    val desc: String,
    val accentColor: Color
) {
    companion object {
        /** One entry a world, in WorldTheme's order, named from the world_* strings where one fits. */
        fun all(context: Context): List<ThemeMeta> = listOf(
            ThemeMeta(WorldTheme.SPATIAL_LUXURY, context.getString(R.string.world_glass), "Frosted glass tiles over a neon horizon.", Color(0xFF00E5FF)),
            ThemeMeta(WorldTheme.CHAMPAGNE_GOLD, "Champagne Gold", "Warm gold light for play and games.", Color(0xFFFFD54F)),
            ThemeMeta(WorldTheme.AURORA_SANCTUARY, context.getString(R.string.world_magic), "Slow green aurora to relax by.", Color(0xFF6EE7B7)),
            ThemeMeta(WorldTheme.CELESTIAL_COSMOS, context.getString(R.string.world_galaxy), "Violet deep space and drifting stars.", Color(0xFFB388FF)),
            ThemeMeta(WorldTheme.CYBERPUNK_NEO_TOKYO, context.getString(R.string.world_cyber), "Magenta city glow on a neon grid.", Color(0xFFFF4FA3)),
            ThemeMeta(WorldTheme.QUANTUM_NEBULA, "Quantum Nebula", "Blue nebula clouds around the grid.", Color(0xFF4F8BFF))
        )
    }
}
