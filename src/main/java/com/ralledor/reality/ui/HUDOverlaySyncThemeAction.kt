/*
 * Suspending action that pushes the given world theme to the lock screen through
 * WallpaperSyncEngine, using the stored context.
 */
package com.ralledor.reality.ui

import android.content.Context
import com.ralledor.reality.core.WorldTheme
import com.ralledor.reality.graphics.WallpaperSyncEngine
import kotlinx.coroutines.CoroutineScope

internal class HUDOverlaySyncThemeAction(
    private val context: Context,
    private val theme: WorldTheme,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        WallpaperSyncEngine.syncThemeToLockScreen(context, theme)
    }
}
