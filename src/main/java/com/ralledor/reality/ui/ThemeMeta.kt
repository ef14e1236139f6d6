package com.ralledor.reality.ui

import androidx.compose.ui.graphics.Color
import com.ralledor.reality.core.WorldTheme

/**
 * Constructor is private, so instances can only be built inside this class.
 */
internal data class ThemeMeta private constructor(
    val theme: WorldTheme,
    val name: String,
    val desc: String,
    val accentColor: Color
)
