/*
 * Suspending top-level helper that just calls loadInstalledApps on the given AppManager.
 */
package com.ralledor.reality.core

internal suspend fun reloadInstalledApps(appManager: AppManager) {
    appManager.loadInstalledApps()
}
