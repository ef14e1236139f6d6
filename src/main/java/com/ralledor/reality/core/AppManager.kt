/*
 * Keeps the app catalogue for a 3D home screen. It scans launcher activities, builds icon and tile
 * bitmaps, places each app in a dock row or on grids of orbiting apps, and stores the dock, home
 * row, groups, widget settings and launch counts in SharedPreferences. Data flows from the package
 * manager, or at start-up from a cached metadata string and PNG files, into allApps. The dock,
 * home and group lists are then rebuilt from allApps by package name. Packages marked hidden in
 * the vault preference stores are dropped from scans and cache restores. Rescans, cache restores,
 * dock edits and vault changes end in notifyAppsChanged, which bumps a Compose state counter so
 * observers redraw.
 */
package com.ralledor.reality.core

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.asImageBitmap

import com.ralledor.reality.graphics.TextureManager
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppCategory
import com.ralledor.reality.objects.AppGroup

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance owns the app lists below, while the bitmap caches in the companion object are
 * shared by every instance in the process. The context opens the preference files, reaches the
 * package manager, registers receivers and starts activities, so every activity start from it
 * carries FLAG_ACTIVITY_NEW_TASK.
 */
class AppManager(private val context: Context) {
    private val packageManager: PackageManager = context.packageManager

    // Reactive triggers
    private val _appsVersionState = mutableIntStateOf(0)
    /**
     * Version counter observed by the UI. Reading it inside a Compose scope subscribes that scope
     * to _appsVersionState, so each bump redraws whatever read it. Only this class can set it.
     */
    var appsVersion: Int
        get() = _appsVersionState.intValue
        private set(value) { _appsVersionState.intValue = value }

    /**
     * Bumps the counter by one. The value means nothing in itself; only its change matters. Call
     * it after mutating the lists so Compose readers of appsVersion pick up the new state.
     */
    fun notifyAppsChanged() {
        appsVersion = appsVersion + 1
    }
    
    /**
     * Last filter text, already trimmed and lowercased by filterApps. Empty means no filter is
     * active.
     */
    var activeFilterQuery: String = ""
        private set

    // Thread-safe app collections
    val allApps = CopyOnWriteArrayList<App3DObject>()
    /**
     * Derived views of allApps that hold the same App3DObject instances. dockApps and homeApps are
     * rebuilt from saved package lists by loadDockApps and loadHomeApps, and orbitApps by
     * distributeAppsInSpace. Writers that need several steps to act as one take the list's own
     * monitor with synchronized.
     */
    val dockApps = CopyOnWriteArrayList<App3DObject>()
    val orbitApps = CopyOnWriteArrayList<App3DObject>()
    val homeApps = CopyOnWriteArrayList<App3DObject>()
    /**
     * Folders restored by loadGroups. Every edit method below ends in saveGroups.
     */
    val appGroups = CopyOnWriteArrayList<AppGroup>()



    /**
     * Kept in the companion so bitmaps outlive any single AppManager within the process. Both
     * caches are keyed by package name alone.
     */
    companion object {
        // Memory cache to prevent repeatedly re-drawing all 3D textures
        private val iconCache = object : android.util.LruCache<String, Bitmap>(6 * 1024 * 1024) {
            // Measured in bytes, so the 6 MiB limit passed to the constructor is a byte budget. At
            // 4 bytes per pixel, a 144 by 144 icon costs 82,944 bytes, so about 75 fit before the
            // least recently used entry is evicted.
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount
            }
        }

        // Separate cache for app tile bitmaps, kept apart from the
        // pure-icon cache above.
        private val tileCache = object : android.util.LruCache<String, Bitmap>(6 * 1024 * 1024) {
            // Same byte accounting as iconCache. Tiles get their own 6 MiB budget, so large tiles
            // never evict pure icons.
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount
            }
        }
    }

    /**
     * Runs after the properties above are set but before packageReceiver and isWatching further
     * down, so nothing called here may touch those two. The three loaders run again even though
     * loadCachedAppsFromDisk calls them on a non-empty cache. This way dockApps, homeApps and
     * appGroups are set from preferences even when no cache exists. With allApps empty they stay
     * empty until a scan fills it.
     */
    init {
        loadCachedAppsFromDisk()
        loadDockApps()
        loadHomeApps()
        loadGroups()
    }

    /**
     * Returns the app-private folder that holds one PNG per package, creating it on first use.
     */
    private fun getIconsDir(): File {
        val dir = File(context.filesDir, "app_icons")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Writes one lossless PNG per package and never overwrites an existing file. An updated icon
     * therefore reaches disk only after packageReceiver deletes the old file. Errors are
     * swallowed, since the disk copy only speeds up the next start.
     */
    private fun saveIconToDisk(pkg: String, bitmap: Bitmap) {
        try {
            val file = File(getIconsDir(), "$pkg.png")
            if (file.exists()) return
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (t: Throwable) {
            // ignore
        }
    }

    /**
     * Returns null when no PNG exists or decoding fails. BitmapFactory.decodeFile returns null for
     * an undecodable file rather than throwing.
     */
    private fun loadIconFromDisk(pkg: String): Bitmap? {
        return try {
            val file = File(getIconsDir(), "$pkg.png")
            if (file.exists()) {
                BitmapFactory.decodeFile(file.absolutePath)
            } else {
                null
            }
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Merges four sources into one set: the bracketed string and the string set in
     * calc_vault_prefs, the hidden_apps set in vault_prefs, and every app_hidden_default_ flag
     * stored as true. Any package whose app_unhidden_user_ flag is true is then removed, so an
     * explicit unhide outranks all hide sources. On a read error, whatever was gathered so far is
     * returned.
     */
    fun getHiddenPackages(): Set<String> {
        val hidden = mutableSetOf<String>()
        try {
            val calcPrefs = context.getSharedPreferences("calc_vault_prefs", Context.MODE_PRIVATE)
            val vaultPrefs = context.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE)
            
            // 1. Read from prefs
            val hiddenJson = calcPrefs.getString("hidden_packages_json", null)
            if (!hiddenJson.isNullOrBlank() && hiddenJson.trim() != "[]") {
                // Parsed by hand rather than as JSON: brackets are stripped, entries are split on
                // commas and quotes are removed. For example, ["a.b", 'c.d'] yields a.b and c.d,
                // and a blank entry from a trailing comma is skipped.
                val cleanStr = hiddenJson.trim().removeSurrounding("[", "]")
                if (cleanStr.isNotBlank()) {
                    cleanStr.split(",").forEach { 
                        val pkg = it.trim().replace("\"", "").replace("'", "")
                        if (pkg.isNotEmpty()) hidden.add(pkg)
                    }
                }
            }

            // Added to the entries parsed above rather than replacing them. A missing set adds
            // nothing.
            val hiddenSet = calcPrefs.getStringSet("hidden_packages_set", null)
            if (hiddenSet != null) hidden.addAll(hiddenSet)
            
            // 2. Fallback to standard vault hidden set
            val standardSet = vaultPrefs.getStringSet("hidden_apps", null)
            if (standardSet != null) hidden.addAll(standardSet)

            // 3. Apply individual user hide toggles stored in calc_vault_prefs
            val allPrefs = calcPrefs.all
            // Only Boolean true values count. A flag stored as false, or under another type, is
            // ignored.
            allPrefs.forEach { (key, value) ->
                if (key.startsWith("app_hidden_default_") && value == true) {
                    val pkg = key.removePrefix("app_hidden_default_")
                    hidden.add(pkg)
                }
            }
            
            // Remove user-unhidden apps from the hidden set
            val hiddenIterator = hidden.iterator()
            // Walks with the iterator so entries can be removed mid-loop without a
            // ConcurrentModificationException.
            while (hiddenIterator.hasNext()) {
                val pkg = hiddenIterator.next()
                if (calcPrefs.getBoolean("app_unhidden_user_$pkg", false)) {
                    hiddenIterator.remove()
                }
            }
        } catch (e: Exception) {
            Log.e("AppManager", "Error reading hidden packages", e)
        }
        return hidden
    }

    /**
     * Checks one package against the same sources as getHiddenPackages, in priority order. The
     * unhide flag is checked first and returns false, then the hide flag, the two string sets and
     * finally the bracketed string. Any exception counts as not hidden, and a blank name is never
     * hidden.
     */
    fun isPackageHidden(pkg: String): Boolean {
        if (pkg.isBlank()) return false
        return try {
            val calcPrefs = context.getSharedPreferences("calc_vault_prefs", Context.MODE_PRIVATE)
            if (calcPrefs.getBoolean("app_unhidden_user_$pkg", false)) return false
            if (calcPrefs.getBoolean("app_hidden_default_$pkg", false)) return true
            val vaultPrefs = context.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE)
            val standardSet = vaultPrefs.getStringSet("hidden_apps", emptySet())
            if (standardSet != null && standardSet.contains(pkg)) return true
            val hiddenSet = calcPrefs.getStringSet("hidden_packages_set", emptySet())
            if (hiddenSet != null && hiddenSet.contains(pkg)) return true
            val hiddenJson = calcPrefs.getString("hidden_packages_json", null)
            // The substring test is only a quick pre-check. The token loop then needs an exact
            // match, so a stored com.foo.bar does not hide com.foo even though the string contains
            // it.
            if (!hiddenJson.isNullOrBlank() && hiddenJson.contains(pkg)) {
                val cleanStr = hiddenJson.trim().removeSurrounding("[", "]")
                cleanStr.split(",").forEach {
                    if (it.trim().replace("\"", "").replace("'", "") == pkg) return true
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Restores the last scan synchronously from the nova_app_cache string and the per-package
     * PNGs, so the scene can show apps before loadInstalledApps finishes. Entries are
     * pkg:::activity:::label:::category, joined by |||. An entry with fewer than three fields is
     * skipped, and a missing or unknown category is recomputed with classifyCategory. Hidden
     * packages are dropped here, so hiding takes effect even on a stale cache.
     */
    fun loadCachedAppsFromDisk() {
        try {
            val prefs = context.getSharedPreferences("nova_app_cache", Context.MODE_PRIVATE)
            // No saved string means nothing was cached yet, and the lists stay as they are.
            val metaStr = prefs.getString("apps_meta", null) ?: return

            val entries = metaStr.split("|||")
            val appList = mutableListOf<App3DObject>()

            for (entry in entries) {
                val parts = entry.split(":::")
                if (parts.size >= 3) {
                    val pkg = parts[0]
                    if (isPackageHidden(pkg)) continue
                    val activity = parts[1]
                    val label = parts[2]
                    val catStr = if (parts.size >= 4) parts[3] else ""

                    val category = try {
                        if (catStr.isNotEmpty()) AppCategory.valueOf(catStr) else classifyCategory(pkg, label)
                    } catch (e: Exception) {
                        classifyCategory(pkg, label)
                    }

                    // Load icon from cache or disk
                    var bmp = iconCache.get(pkg)
                    // Memory first, then disk. A recycled bitmap in the cache counts as a miss,
                    // and a disk hit is put back into memory.
                    if (bmp == null || bmp.isRecycled) {
                        bmp = loadIconFromDisk(pkg)
                        if (bmp != null) {
                            iconCache.put(pkg, bmp)
                        }
                    }

                    // Converted once here so drawing code can reuse cachedImageBitmap. A failed
                    // conversion leaves it null rather than dropping the app.
                    val imageBmp = if (bmp != null) {
                        try { bmp.asImageBitmap() } catch (e: Throwable) { null }
                    } else null

                    // An app with no stored icon is still listed, with null bitmaps.
                    val app = App3DObject(
                        packageName = pkg,
                        activityName = activity,
                        label = label,
                        iconBitmap = bmp,
                        pureIcon = bmp,  // fallback to the pure icon on instant start
                        category = category,
                        cachedImageBitmap = imageBmp
                    )
                    appList.add(app)
                }
            }

            // An empty result leaves any previously loaded lists untouched.
            if (appList.isNotEmpty()) {
                if (appList.size > 1) {
                    appList.sortWith(CachedAppsLabelComparator())
                }

                // Update allApps atomically
                synchronized(allApps) {
                    // Cleared and refilled under the allApps monitor, so other writers that lock
                    // it, such as loadInstalledApps and filterApps, cannot interleave with the
                    // swap.
                    allApps.clear()
                    allApps.addAll(appList)
                }

                // Assign into spatial layout
                loadDockApps()
                loadHomeApps()
                loadGroups()

                notifyAppsChanged()
                Log.i("AppManager", "Instantly restored ${appList.size} apps from disk cache!")
            }
        } catch (t: Throwable) {
            Log.e("AppManager", "Failed to load cached apps from disk", t)
        }
    }

    fun saveCachedAppsToDisk(apps: List<App3DObject>) {
        try {
            val prefs = context.getSharedPreferences("nova_app_cache", Context.MODE_PRIVATE)
            val metaStr = apps.joinToString("|||") { app ->
                "${app.packageName}:::${app.activityName}:::${app.label}:::${app.category.name}"
            }
            // apply() queues the write and returns before the data reaches disk.
            prefs.edit().putString("apps_meta", metaStr).apply()

            // Save icon bitmaps to disk
            for (app in apps) {
                val bmp = app.pureIcon ?: app.iconBitmap
                if (bmp != null && !bmp.isRecycled) {
                    saveIconToDisk(app.packageName, bmp)
                }
            }
        } catch (t: Throwable) {
            Log.e("AppManager", "Failed to save cached apps to disk", t)
        }
    }

    /**
     * Full rescan on the IO dispatcher. It queries every launcher activity, skips hidden packages
     * and this launcher's own entries, and builds or reuses bitmaps. When allApps was empty, it
     * publishes a first batch early. It then replaces allApps with the sorted result and rebuilds
     * the layout, dock, home and groups. The new list is returned and also written to the disk
     * cache. An entry that throws is logged and skipped, so one bad package does not abort the
     * scan.
     */
    suspend fun loadInstalledApps(): List<App3DObject> = withContext(Dispatchers.IO) {
        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // API 33 added the ResolveInfoFlags overload. Flags of 0 request no extra data on either
        // path.
        val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                mainIntent,
                PackageManager.ResolveInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(mainIntent, 0)
        }

        val selfPkg = context.packageName
        // Read once for the whole scan, while isPackageHidden is still asked for each package
        // below.
        val hiddenPackages = getHiddenPackages()

        val tempAppList = mutableListOf<App3DObject>()

        for (resolveInfo in resolveInfos) {
            try {
                val activityInfo = resolveInfo.activityInfo ?: continue
                val packageName = activityInfo.packageName ?: continue
                if (isPackageHidden(packageName)) continue
                if (hiddenPackages.contains(packageName)) continue

                // Filter out our own app's launcher entry points so we aren't duplicating
                if (packageName == selfPkg && ((activityInfo.name ?: "").contains("com.ralledor.reality") || (activityInfo.name ?: "").contains("HomeLauncher"))) {
                    // Only this package's own activities whose class names contain
                    // "com.ralledor.reality" or "HomeLauncher" are dropped. Its other launcher
                    // activities stay listed.
                    continue
                }

                // An entry without a class name cannot be started by component, so it is skipped.
                val activityName = activityInfo.name ?: continue

                // A failing label load falls back to the package name, so the app still appears.
                val label = try {
                    resolveInfo.loadLabel(packageManager).toString()
                } catch (t: Throwable) {
                    packageName
                }

                // OPTIMIZATION: Only decode and rasterize icon if NOT in memory cache
                var bitmap = iconCache.get(packageName)
                var tileBitmap = tileCache.get(packageName)
                // Both bitmaps are rebuilt if either is missing or recycled, since both come from
                // the same drawable. When both are cached, the icon drawable is not even loaded.
                if (bitmap == null || bitmap.isRecycled || tileBitmap == null || tileBitmap.isRecycled) {
                    val drawable = try {
                        resolveInfo.loadIcon(packageManager)
                    } catch (t: Throwable) {
                        packageManager.defaultActivityIcon
                    }

                    // 'bitmap' is the transparent rasterization of the app's icon;
                    // 'tileBitmap' is the tile version built from the same drawable.
                    bitmap = try {
                        // The pure icon is drawn at 144 pixels. If this fails, continue skips the
                        // rest of the iteration, so the app is left out of the scan entirely.
                        TextureManager.drawableToPureIconBitmap(drawable, 144)
                    } catch (t: Throwable) {
                        Log.w("AppManager", "Could not create pure icon for $packageName", t)
                        continue
                    }

                    tileBitmap = try {
                        TextureManager.createAppTileBitmap(drawable, label)
                    } catch (t: Throwable) {
                        Log.w("AppManager", "Could not create tile bitmap for $packageName", t)
                        bitmap // fallback to pure icon
                    }

                    // Both caches are refreshed together, so the next scan hits for both.
                    iconCache.put(packageName, bitmap)
                    tileCache.put(packageName, tileBitmap)
                }

                val category = classifyCategory(packageName, label)

                // Convert to ImageBitmap once on the background thread
                val imageBmp = try {
                    bitmap.asImageBitmap()
                } catch (t: Throwable) {
                    null
                }

                val app = App3DObject(
                    packageName = packageName,
                    activityName = activityName,
                    label = label,
                    iconBitmap = tileBitmap,   // tile version
                    pureIcon = bitmap,         // real logo (transparent)
                    category = category,
                    cachedImageBitmap = imageBmp
                )
                tempAppList.add(app)

                // Save to disk cache immediately
                if (!bitmap.isRecycled) {
                    saveIconToDisk(packageName, bitmap)
                }

                // Publish the first batch of apps early
                if (allApps.isEmpty() && tempAppList.size >= 8) {
                    // The emptiness test is repeated inside the lock because the cache restore or
                    // another scan may have filled allApps since the first check. This early batch
                    // of eight is unsorted and gets no orbit layout; the final swap below replaces
                    // it. With fewer than eight launchable apps, nothing is published until the
                    // loop ends.
                    synchronized(allApps) {
                        if (allApps.isEmpty()) {
                            allApps.addAll(tempAppList)
                            loadDockApps()
                            loadHomeApps()
                            notifyAppsChanged()
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.e("AppManager", "Skipping problematic app entry", t)
            }
        }

        // Sort alphabetically for stable positioning
        if (tempAppList.size > 1) {
            // The comparator is defined elsewhere. Sorting is skipped for zero or one entry.
            tempAppList.sortWith(InstalledAppsLabelComparator())
        }

        // Order matters inside this block. distributeAppsInSpace fills orbitApps and sets
        // positions from the new allApps. loadDockApps then replaces the dock with the saved one.
        // loadHomeApps can fall back to orbitApps only once it is filled. Locks are taken with
        // allApps outermost.
        synchronized(allApps) {
            allApps.clear()
            allApps.addAll(tempAppList)
            distributeAppsInSpace()
            loadDockApps()
            loadHomeApps()
            loadGroups()
            notifyAppsChanged()
        }

        // Save all installed apps to disk cache
        saveCachedAppsToDisk(tempAppList)

        tempAppList
    }

    /**
     * Picks a category by lowercase substring match over package name and label together, and the
     * first matching branch wins. For example, com.example.photonotes with label Photo Notes
     * contains photo, so it becomes MEDIA before the note test in PRODUCTIVITY is reached. Any
     * name containing play lands in GAMES unless an earlier branch matched.
     */
    private fun classifyCategory(packageName: String, label: String): AppCategory {
        val combined = "${packageName} ${label}".lowercase()
        return when {
            combined.contains("whatsapp") || combined.contains("telegram") || combined.contains("instagram") ||
            combined.contains("twitter") || combined.contains("facebook") || combined.contains("snapchat") ||
            combined.contains("discord") || combined.contains("reddit") || combined.contains("signal") -> AppCategory.SOCIAL

            combined.contains("youtube") || combined.contains("spotify") || combined.contains("netflix") ||
            combined.contains("music") || combined.contains("gallery") || combined.contains("photo") ||
            combined.contains("camera") || combined.contains("sound") -> AppCategory.MEDIA

            combined.contains("chrome") || combined.contains("browser") || combined.contains("gmail") ||
            combined.contains("mail") || combined.contains("drive") || combined.contains("doc") ||
            combined.contains("sheet") || combined.contains("note") || combined.contains("slack") ||
            combined.contains("notion") -> AppCategory.PRODUCTIVITY

            combined.contains("setting") || combined.contains("clock") || combined.contains("calc") ||
            combined.contains("file") || combined.contains("dialer") || combined.contains("phone") ||
            combined.contains("contact") || combined.contains("message") || combined.contains("sms") -> AppCategory.TOOLS

            combined.contains("game") || combined.contains("play") || combined.contains("craft") || combined.contains("race") -> AppCategory.GAMES

            else -> AppCategory.OTHER
        }
    }

    /**
     * Stores a launch count and a last-use time per package in nova_usage_prefs. getMostUsedApps
     * falls back on these counts when system usage stats are not available. Failures are ignored,
     * so bookkeeping never blocks a launch.
     */
    fun recordAppLaunch(packageName: String) {
        try {
            val prefs = context.getSharedPreferences("nova_usage_prefs", Context.MODE_PRIVATE)
            val count = prefs.getInt("count_$packageName", 0)
            prefs.edit()
                .putInt("count_$packageName", count + 1)
                .putLong("last_used_$packageName", System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * True only when the usage-stats app op is MODE_ALLOWED for this uid. MODE_DEFAULT and a
     * missing AppOpsManager both count as no permission. Q and later use unsafeCheckOpNoThrow in
     * place of the deprecated checkOpNoThrow.
     */
    fun hasUsageStatsPermission(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? android.app.AppOpsManager ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.packageName
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.packageName
            )
        }
        return mode == android.app.AppOpsManager.MODE_ALLOWED
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. Failures, such
     * as a device without this settings screen, are ignored.
     */
    fun openUsageStatsSettings() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Ranks apps in three tiers. The first uses system foreground time over the last 7 days when
     * permission is granted. The second uses launch counts from recordAppLaunch. The third uses a
     * fixed keyword list padded in allApps order. Returns at most limit apps, and none when
     * allApps is empty.
     */
    fun getMostUsedApps(limit: Int = 8): List<App3DObject> {
        // The copy-on-write list's copy is a fixed snapshot. No lock is taken, since the dock and
        // home loaders call this while holding their own lists' locks.
        val currentApps = allApps.toList()
        if (currentApps.isEmpty()) return emptyList()

        // Try to use the system usage stats
        if (hasUsageStatsPermission()) {
            try {
                val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? android.app.usage.UsageStatsManager
                if (usageStatsManager != null) {
                    val calendar = java.util.Calendar.getInstance()
                    val endTime = calendar.timeInMillis
                    // The window runs from exactly seven days before now up to now, measured with
                    // the device calendar.
                    calendar.add(java.util.Calendar.DAY_OF_YEAR, -7)
                    val startTime = calendar.timeInMillis

                    val statsMap = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime)
                    if (statsMap != null && statsMap.isNotEmpty()) {
                        val ranked = currentApps.sortedWith(
                            MostUsedThenComparator(MostUsedStatsComparator(statsMap), statsMap)
                        )

                        // Apps with no foreground time are cut, then the list is padded back up to
                        // limit from ranked. For a limit of 8 with 3 used apps, those 3 come first
                        // and the next 5 in ranked order follow.
                        val filteredUsed = ranked.filter { (statsMap[it.packageName]?.totalTimeInForeground ?: 0L) > 0L }
                        if (filteredUsed.isNotEmpty()) {
                            val result = filteredUsed.take(limit).toMutableList()
                            if (result.size < limit) {
                                for (app in ranked) {
                                    if (result.size >= limit) break
                                    if (!result.contains(app)) result.add(app)
                                }
                            }
                            return result
                        }
                    }
                }
            } catch (e: Throwable) {
                // fallback if exception occurs
            }
        }

        val prefs = context.getSharedPreferences("nova_usage_prefs", Context.MODE_PRIVATE)
        // Equal counts go to the most recent launch. The sort is stable, so apps never launched keep
        // their order from allApps.
        val ranked = currentApps.sortedWith(MostUsedPrefsComparator(prefs))

        // Check if we have any frequency counts saved
        val hasCounts = ranked.any { prefs.getInt("count_${it.packageName}", 0) > 0 }
        // If any app has been launched, the ranked list is returned up to limit, so never-launched
        // apps can follow the counted ones.
        if (hasCounts) {
            return ranked.take(limit)
        }

        // Default list of common apps if no usage counts exist
        val commonApps = listOf(
            "whatsapp",          // Social / high priority
            "chrome",            // Browser
            "youtube",           // Media
            "camera",            // Tools
            "dialer",            // Phone
            "phone",             // Phone
            "message",           // Messaging
            "sms",               // Messaging
            "gallery",           // Photos
            "sec.android.app.sbrowser", // Samsung Browser
            "instagram"          // Social
        )

        // Each keyword adds at most one app: the first in allApps order whose package name or
        // label contains it and that is not already picked. A keyword with no match adds nothing.
        val selected = mutableListOf<App3DObject>()
        for (targetKey in commonApps) {
            if (selected.size >= limit) break
            val found = currentApps.find { app ->
                !selected.contains(app) &&
                (app.packageName.lowercase().contains(targetKey) || app.label.lowercase().contains(targetKey))
            }
            if (found != null) {
                selected.add(found)
            }
        }

        // Fill any remaining spots with other apps if common targets aren't fully installed
        for (app in currentApps) {
            if (selected.size >= limit) break
            if (!selected.contains(app)) {
                selected.add(app)
            }
        }

        return selected
    }

    /**
     * Splits allApps into dock and orbit and gives every app fixed home and physics positions. The
     * dock comes from the saved nova_dock_apps list when one exists, otherwise from the top 4 of
     * getMostUsedApps, and every app not docked orbits. Current position, scale and alpha are set
     * along with their targets, so apps jump into place rather than move there. It takes no lock
     * itself; loadInstalledApps calls it while holding the allApps lock.
     */
    fun distributeAppsInSpace() {
        dockApps.clear()
        orbitApps.clear()
        
        val prefs = context.getSharedPreferences("nova_dock_apps", Context.MODE_PRIVATE)
        val savedPkgs = prefs.getString("packages", null)

        // A saved but empty string still takes this branch, leaving the dock empty and every app
        // in orbit.
        if (savedPkgs != null) {
            val pkgList = savedPkgs.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (pkg in pkgList) {
                allApps.find { it.packageName == pkg }?.let { app ->
                    if (!dockApps.contains(app)) {
                        app.isDockApp = true
                        dockApps.add(app)
                    }
                }
            }
            // Assign all remaining apps to orbit
            for (app in allApps) {
                if (!dockApps.contains(app)) {
                    app.isDockApp = false
                    orbitApps.add(app)
                }
            }
        } else {
            // Default to most used apps
            val mostUsed = getMostUsedApps(8)
            val selectedDockApps = if (mostUsed.isEmpty()) {
                // Picks up to 4 apps by keyword, one per keyword, then fills any free slots in
                // allApps order.
                val dockKeywords = listOf("phone", "dialer", "message", "sms", "chrome", "browser", "camera", "whatsapp")
                val picked = mutableListOf<App3DObject>()
                for (targetKey in dockKeywords) {
                    if (picked.size >= 4) break
                    val found = allApps.find { app ->
                        !picked.contains(app) &&
                        (app.packageName.lowercase().contains(targetKey) || app.label.lowercase().contains(targetKey))
                    }
                    if (found != null) picked.add(found)
                }
                for (app in allApps) {
                    if (picked.size >= 4) break
                    if (!picked.contains(app)) picked.add(app)
                }
                picked
            } else {
                mostUsed.take(4)
            }

            for (app in selectedDockApps) {
                app.isDockApp = true
                dockApps.add(app)
            }
            for (app in allApps) {
                if (!dockApps.contains(app)) {
                    app.isDockApp = false
                    orbitApps.add(app)
                }
            }
        }
        
        // Set fixed coordinates for the dock
        val count = dockApps.size
        // Centres the row on x = 0 with 0.72 between slots. For 4 apps, (i - 1.5) * 0.72 gives
        // -1.08, -0.36, 0.36 and 1.08, and a single app sits at 0.
        for (i in 0 until count) {
            val app = dockApps[i]
            val x = (i - (count - 1) / 2f) * 0.72f
            val y = -1.95f
            val z = -2.8f
            app.homePosition.set(x, y, z)
            app.physics.targetPosition.set(x, y, z)
            app.physics.position.set(x, y, z)
            app.baseScale = 0.58f
            app.currentScale = app.baseScale
            app.targetScale = app.baseScale
            app.targetAlpha = 1.0f
            app.alpha = 1.0f
        }
        
        // Arrange orbit apps in 4-column grids of 20 apps each
        val orbitCount = orbitApps.size
        // Every 20 apps form one grid of 5 rows by 4 columns, and each further grid is shifted 3.6
        // along x. For i = 23: grid 1, slot 3, row 0, column 3, so localX = 1.5 * 0.76 = 1.14, x =
        // 4.74, y = 2.0 * 0.82 - 0.2 = 1.44, and z = -3.3 - 1.14 squared * 0.08, about -3.404. The
        // z term pushes outer columns slightly back, and y runs from 1.44 on row 0 down to -1.84
        // on row 4.
        for (i in 0 until orbitCount) {
            val app = orbitApps[i]
            val planet = i / 20
            val gridIdx = i % 20
            val rowIdx = gridIdx / 4
            val colIdx = gridIdx % 4
            val localX = (colIdx - 1.5f) * 0.76f
            val x = localX + planet * 3.6f
            val y = (2.0f - rowIdx) * 0.82f - 0.2f
            val z = -3.3f - (localX * localX) * 0.08f
            app.homePosition.set(x, y, z)
            app.physics.targetPosition.set(x, y, z)
            app.physics.position.set(x, y, z)
            app.baseScale = 0.62f
            app.currentScale = app.baseScale
            app.targetScale = app.baseScale
            app.targetAlpha = 1.0f
            app.alpha = 1.0f
        }
    }


    /**
     * Sets each app's target position, scale, alpha and glow; only targets change here. Matching
     * is a case-insensitive substring test on label or package name. From home position (4.74,
     * 1.44), a match moves to (3.555, 1.08, -1.85) at 1.35 times base scale. A miss moves to
     * (5.688, 1.728, -4.8) at 0.35 times base scale with alpha 0.12. A blank query restores the
     * home targets.
     */
    fun filterApps(query: String) {
        val trimmed = query.trim()
        activeFilterQuery = trimmed.lowercase()
        synchronized(allApps) {
            for (app in allApps) {
                if (activeFilterQuery.isEmpty()) {
                    app.physics.targetPosition.set(app.homePosition)
                    app.targetScale = app.baseScale
                    app.targetAlpha = 1.0f
                    app.glowIntensity = 0.0f
                } else {
                    val matchesLabel = app.label.lowercase().contains(activeFilterQuery)
                    val matchesPkg = app.packageName.lowercase().contains(activeFilterQuery)
                    if (matchesLabel || matchesPkg) {
                        app.physics.targetPosition.set(app.homePosition.x * 0.75f, app.homePosition.y * 0.75f, -1.85f)
                        app.targetScale = app.baseScale * 1.35f
                        app.targetAlpha = 1.0f
                        app.glowIntensity = 0.95f
                    } else {
                        app.physics.targetPosition.set(app.homePosition.x * 1.2f, app.homePosition.y * 1.2f, -4.8f)
                        app.targetScale = app.baseScale * 0.35f
                        app.targetAlpha = 0.12f
                        app.glowIntensity = 0.0f
                    }
                }
            }
        }
    }

    /**
     * Records the launch before starting anything, so an attempt counts even if the activity fails
     * to start. Entries for this app or for com.vault.calculator go to this package's own launch
     * intent, marked with the from_launcher extra. Every other app is started by explicit
     * component. If that start throws, the package's default launch intent is tried once.
     */
    fun launchApp(app: App3DObject) {
        recordAppLaunch(app.packageName)
        try {
            if (app.packageName == context.packageName || app.packageName == "com.vault.calculator" || app.activityName.contains("com.vault.calculator")) {
                val launchIntent = packageManager.getLaunchIntentForPackage(context.packageName)
                if (launchIntent != null) {
                    // REORDER_TO_FRONT brings a running instance of the activity forward instead
                    // of stacking a new one.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    launchIntent.putExtra("from_launcher", true)
                    context.startActivity(launchIntent)
                } else {
                    // Used when this package reports no launch intent; the class name is fixed.
                    val intent = Intent()
                    intent.setClassName(context.packageName, "com.vault.calculator.MainActivity")
                    intent.putExtra("from_launcher", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    context.startActivity(intent)
                }
                return
            }

            val intent = Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(app.packageName, app.activityName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("AppManager", "Failed to launch app: ${app.packageName}", e)
            // Fallback: try using standard launch intent via packageManager
            try {
                val launchIntent = packageManager.getLaunchIntentForPackage(app.packageName)
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(launchIntent)
                }
            } catch (ex: Exception) {
                Log.e("AppManager", "Fallback launch also failed", ex)
            }
        }
    }

    // Realtime package change reception
    private val packageReceiver = object : BroadcastReceiver() {
        // For the three package actions the data URI is package: followed by the name, so
        // schemeSpecificPart is the package name. The in-app ACTION_APPS_CHANGED intent carries no
        // data, so it only triggers the rescan.
        override fun onReceive(context: Context, intent: Intent) {
            // A package's icons are cached under its name alone, so an update's new icon needs its
            // cached bitmaps dropped before the rescan.
            intent.data?.schemeSpecificPart?.let { pkg ->
                iconCache.remove(pkg)
                tileCache.remove(pkg)
                File(getIconsDir(), "$pkg.png").delete()
            }
            // Each broadcast starts a full rescan in a new scope not tied to any lifecycle.
            // Overlapping scans each end by replacing allApps with their own result.
            CoroutineScope(Dispatchers.IO).launch {
                loadInstalledApps()
            }
        }
    }

    /**
     * Guards against double registration. It is set only after every registerReceiver call
     * succeeds.
     */
    private var isWatching = false

    /**
     * Registers one receiver under two filters. System package broadcasts are registered exported
     * on API 33 and later, and the in-app apps-changed action is registered not exported. If the
     * exported registration throws, a plain registration is tried instead.
     */
    fun startWatchingPackages() {
        if (isWatching) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        val customFilter = IntentFilter("com.vault.calculator.ACTION_APPS_CHANGED")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    context.registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED)
                } catch (e: Exception) {
                    context.registerReceiver(packageReceiver, filter)
                }
                context.registerReceiver(packageReceiver, customFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(packageReceiver, filter)
                context.registerReceiver(packageReceiver, customFilter)
            }
            isWatching = true
        } catch (e: Exception) {
            Log.e("AppManager", "Failed to register package receivers", e)
        }
    }

    /**
     * One unregisterReceiver call removes the receiver from every filter it was registered with,
     * so both registrations end here. An exception is swallowed and leaves isWatching true.
     */
    fun stopWatchingPackages() {
        if (!isWatching) return
        try {
            context.unregisterReceiver(packageReceiver)
            isWatching = false
        } catch (e: Exception) {
        }
    }

    /**
     * A group starts with exactly the two given apps and is saved at once.
     */
    fun createGroup(name: String, app1: App3DObject, app2: App3DObject): AppGroup {
        val group = AppGroup(name = name)
        group.addApp(app1)
        group.addApp(app2)
        synchronized(appGroups) {
            appGroups.add(group)
        }
        saveGroups()
        return group
    }

    fun addAppToGroup(group: AppGroup, app: App3DObject) {
        group.addApp(app)
        saveGroups()
    }

    /**
     * Removing the last app also deletes the group, so an emptied group is never saved.
     */
    fun removeAppFromGroup(group: AppGroup, packageName: String) {
        group.removeApp(packageName)
        if (group.apps.isEmpty()) {
            synchronized(appGroups) {
                appGroups.remove(group)
            }
        }
        saveGroups()
    }

    fun renameGroup(group: AppGroup, newName: String) {
        // A blank name becomes Group.
        group.name = newName.trim().ifEmpty { "Group" }
        saveGroups()
    }

    fun deleteGroup(group: AppGroup) {
        synchronized(appGroups) {
            appGroups.remove(group)
        }
        saveGroups()
    }

    fun setGroupOnHome(group: AppGroup, onHome: Boolean) {
        group.isFolderOnHome = onHome
        saveGroups()
    }

    /**
     * Rebuilds appGroups from nova_groups, resolving package names against the current allApps.
     * Entries are id:::name:::pkg,pkg:::onHome. A missing fourth field means not on home, and
     * toBoolean accepts only true, in any case. Packages not in allApps are skipped. A group left
     * with no apps is not added, and it disappears from storage at the next saveGroups.
     */
    fun loadGroups() {
        val prefs = context.getSharedPreferences("nova_groups", Context.MODE_PRIVATE)
        val savedData = prefs.getStringSet("groups", setOf()) ?: setOf()

        synchronized(appGroups) {
            appGroups.clear()
            for (entry in savedData) {
                val parts = entry.split(":::")
                if (parts.size >= 3) {
                    val id = parts[0]
                    val name = parts[1]
                    val pkgs = parts[2].split(",")
                    val onHome = if (parts.size >= 4) parts[3].toBoolean() else false

                    val group = AppGroup(
                        id = id,
                        name = name,
                        isFolderOnHome = onHome
                    )
                    for (pkg in pkgs) {
                        val targetApp = allApps.find { it.packageName == pkg }
                        if (targetApp != null) {
                            group.addApp(targetApp)
                        }
                    }

                    if (group.apps.isNotEmpty()) {
                        appGroups.add(group)
                    }
                }
            }
        }
    }

    /**
     * Stored as a string set, which keeps no order, so groups may come back in a different order
     * after loadGroups. Entries are built under the lock and written outside it.
     */
    fun saveGroups() {
        val prefs = context.getSharedPreferences("nova_groups", Context.MODE_PRIVATE)
        val stringSetToSave = mutableSetOf<String>()

        synchronized(appGroups) {
            for (group in appGroups) {
                val appsConcat = group.apps.joinToString(",") { it.packageName }
                val entry = "${group.id}:::${group.name}:::$appsConcat:::${group.isFolderOnHome}"
                stringSetToSave.add(entry)
            }
        }

        prefs.edit().putStringSet("groups", stringSetToSave).apply()
    }

    /**
     * Compares by package name, so a different App3DObject instance for the same package still
     * counts as docked.
     */
    fun isAppInDock(app: App3DObject): Boolean {
        synchronized(dockApps) {
            return dockApps.any { it.packageName == app.packageName }
        }
    }

    /**
     * Rebuilds dockApps from the comma-separated nova_dock_apps list in saved order. Hidden
     * packages, packages not in allApps and duplicates are skipped.
     */
    fun loadDockApps() {
        val prefs = context.getSharedPreferences("nova_dock_apps", Context.MODE_PRIVATE)
        synchronized(dockApps) {
            // Read under the lock, so a dock saved by addAppToDock meanwhile is not overwritten.
            val saved = prefs.getString("packages", null)
            dockApps.clear()
            if (!saved.isNullOrEmpty()) {
                val pkgList = saved.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                for (pkg in pkgList) {
                    if (isPackageHidden(pkg)) continue
                    val app = allApps.find { it.packageName == pkg }
                    if (app != null && !dockApps.contains(app)) {
                        app.isDockApp = true
                        dockApps.add(app)
                    }
                }
            }
            // When nothing saved resolves, the dock falls back to the top 4 used apps, or else the
            // first 4 in allApps. That choice is saved only when no dock was saved, so a scan's
            // early partial list never overwrites the user's dock.
            if (dockApps.isEmpty() && allApps.isNotEmpty()) {
                seedDefaultDock()
                if (saved.isNullOrEmpty()) saveDockApps()
            }
        }
        notifyAppsChanged()
    }

    /** Fills the dock, under its lock, with the top 4 used apps, or else the first 4 in allApps. */
    private fun seedDefaultDock() {
        val mostUsed = getMostUsedApps(4)
        val source = if (mostUsed.isNotEmpty()) mostUsed else allApps.take(4)
        for (app in source) {
            app.isDockApp = true
            dockApps.add(app)
        }
    }

    /**
     * Seeding first means that removing from an empty dock still saves the default picks, minus
     * this app, as the dock.
     */
    fun removeAppFromDock(app: App3DObject) {
        synchronized(dockApps) {
            if (dockApps.isEmpty()) seedDefaultDock()
            app.isDockApp = false
            dockApps.removeAll { it.packageName == app.packageName }
            saveDockApps()
        }
        notifyAppsChanged()
    }

    /**
     * Returns false when the package is already docked. A full dock of 4 drops its last slot to
     * make room: [A, B, C, D] plus E becomes [A, B, C, E], and D is no longer marked as docked.
     */
    fun addAppToDock(app: App3DObject): Boolean {
        synchronized(dockApps) {
            if (dockApps.isEmpty()) seedDefaultDock()
            if (dockApps.any { it.packageName == app.packageName }) return false
            if (dockApps.size >= 4) {
                val removed = dockApps.removeAt(dockApps.size - 1)
                removed.isDockApp = false
            }
            app.isDockApp = true
            dockApps.add(app)
            saveDockApps()
            notifyAppsChanged()
            return true
        }
    }

    /**
     * The string is built under the lock and written outside it. An empty dock saves an empty
     * string, which loadDockApps treats like no saved dock.
     */
    fun saveDockApps() {
        val prefs = context.getSharedPreferences("nova_dock_apps", Context.MODE_PRIVATE)
        val pkgs = synchronized(dockApps) {
            dockApps.joinToString(",") { it.packageName }
        }
        prefs.edit().putString("packages", pkgs).apply()
    }

    /**
     * Hides a package in every store getHiddenPackages reads. Both entries in calc_vault_prefs are
     * rewritten from the merged set, the hide flag is set, the unhide flag is removed, and the
     * package joins hidden_apps in vault_prefs. The package then leaves allApps, homeApps and
     * dockApps, and the trimmed cache and lists are saved. A rescan and an in-app broadcast
     * follow, and a registered packageReceiver rescans again on that broadcast.
     */
    fun hideAppInVault(packageName: String) {
        val calcPrefs = context.getSharedPreferences("calc_vault_prefs", Context.MODE_PRIVATE)
        val vaultPrefs = context.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE)
        
        val hidden = getHiddenPackages().toMutableSet()
        hidden.add(packageName)
        // Written with double quotes, for example ["a.b","c.d"], which the hand parser in
        // getHiddenPackages reads back.
        val jsonStr = "[" + hidden.joinToString(",") { "\"$it\"" } + "]"
        
        calcPrefs.edit()
            .putString("hidden_packages_json", jsonStr)
            .putStringSet("hidden_packages_set", hidden)
            .putBoolean("app_hidden_default_$packageName", true)
            .remove("app_unhidden_user_$packageName")
            .apply()
            
        // Copied before editing, because a set returned by getStringSet must not be modified in
        // place.
        val standardSet = vaultPrefs.getStringSet("hidden_apps", mutableSetOf()) ?: mutableSetOf()
        val newStandardSet = standardSet.toMutableSet()
        newStandardSet.add(packageName)
        vaultPrefs.edit().putStringSet("hidden_apps", newStandardSet).apply()
        
        synchronized(allApps) {
            allApps.removeAll { it.packageName == packageName }
            saveCachedAppsToDisk(allApps)
        }
        synchronized(homeApps) {
            homeApps.removeAll { it.packageName == packageName }
            saveHomeApps()
        }
        synchronized(dockApps) {
            dockApps.removeAll { it.packageName == packageName }
            saveDockApps()
        }
        notifyAppsChanged()
        
        CoroutineScope(Dispatchers.IO).launch {
            loadInstalledApps()
        }
        try {
            val intent = Intent("com.vault.calculator.ACTION_APPS_CHANGED")
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        } catch (e: Exception) {}
    }

    /**
     * Reverses hideAppInVault across the same stores and sets the unhide flag, which outranks
     * every hide source in getHiddenPackages and isPackageHidden. The app is not added back here;
     * it returns when the rescan launched below finds it.
     */
    fun unhideAppFromVault(packageName: String) {
        val calcPrefs = context.getSharedPreferences("calc_vault_prefs", Context.MODE_PRIVATE)
        val vaultPrefs = context.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE)
        
        val hidden = getHiddenPackages().toMutableSet()
        hidden.remove(packageName)
        val jsonStr = "[" + hidden.joinToString(",") { "\"$it\"" } + "]"
        
        calcPrefs.edit()
            .putString("hidden_packages_json", jsonStr)
            .putStringSet("hidden_packages_set", hidden)
            .putBoolean("app_hidden_default_$packageName", false)
            .putBoolean("app_unhidden_user_$packageName", true)
            .apply()
            
        val standardSet = vaultPrefs.getStringSet("hidden_apps", mutableSetOf()) ?: mutableSetOf()
        val newStandardSet = standardSet.toMutableSet()
        newStandardSet.remove(packageName)
        vaultPrefs.edit().putStringSet("hidden_apps", newStandardSet).apply()
        
        val cacheFile = File(context.filesDir, "cached_apps_v2.json")
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
        
        notifyAppsChanged()
        
        CoroutineScope(Dispatchers.IO).launch {
            loadInstalledApps()
        }
        try {
            val intent = Intent("com.vault.calculator.ACTION_APPS_CHANGED")
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        } catch (e: Exception) {}
    }

    /**
     * Returns false for a package already on the home row, or when the row already holds 8 apps.
     * Unlike the dock, nothing is evicted.
     */
    fun addAppToHome(app: App3DObject): Boolean {
        synchronized(homeApps) {
            if (homeApps.any { it.packageName == app.packageName }) return false
            if (homeApps.size >= 8) return false
            homeApps.add(app)
            saveHomeApps()
            return true
        }
    }

    fun removeAppFromHome(app: App3DObject) {
        synchronized(homeApps) {
            homeApps.removeAll { it.packageName == app.packageName }
            saveHomeApps()
        }
    }

    fun isAppOnHome(app: App3DObject): Boolean {
        synchronized(homeApps) {
            return homeApps.any { it.packageName == app.packageName }
        }
    }

    /**
     * Both indices are checked against the size before removal. Moving index 0 to 2 in [A, B, C,
     * D] removes A to give [B, C, D], then inserts at 2 to give [B, C, A, D]. Equal or
     * out-of-range indices change and save nothing.
     */
    fun reorderHomeApps(fromIndex: Int, toIndex: Int) {
        synchronized(homeApps) {
            if (fromIndex in homeApps.indices && toIndex in homeApps.indices && fromIndex != toIndex) {
                val app = homeApps.removeAt(fromIndex)
                homeApps.add(toIndex, app)
                saveHomeApps()
            }
        }
    }

    /**
     * Rebuilds homeApps from nova_home_apps the same way loadDockApps rebuilds the dock. If
     * nothing resolves and apps exist, the row is seeded from the 12 most used apps minus the
     * docked ones.
     */
    fun loadHomeApps() {
        val prefs = context.getSharedPreferences("nova_home_apps", Context.MODE_PRIVATE)
        synchronized(homeApps) {
            // Read under the lock, so a home row saved by addAppToHome meanwhile is not overwritten.
            val saved = prefs.getString("packages", null)
            homeApps.clear()
            if (!saved.isNullOrEmpty()) {
                val pkgList = saved.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                for (pkg in pkgList) {
                    if (isPackageHidden(pkg)) continue
                    val app = allApps.find { it.packageName == pkg }
                    if (app != null && !homeApps.contains(app)) {
                        homeApps.add(app)
                    }
                }
            }
            if (homeApps.isEmpty() && allApps.isNotEmpty()) {
                // isAppInDock takes the dockApps lock while homeApps is held here.
                val mostUsed = getMostUsedApps(12)
                val filtered = mostUsed.filter { !isAppInDock(it) }
                // If every used app is already docked, this falls back to orbitApps, then to
                // allApps. At most 4 apps are seeded, and that choice is saved only when no home
                // list was saved, as for the dock.
                val source = if (filtered.isNotEmpty()) filtered else (if (orbitApps.isNotEmpty()) orbitApps else allApps)
                for (app in source.take(4)) {
                    if (!homeApps.contains(app)) homeApps.add(app)
                }
                if (saved.isNullOrEmpty()) saveHomeApps()
            }
        }
    }

    /**
     * Saves comma-joined package names in home-row order.
     */
    fun saveHomeApps() {
        val prefs = context.getSharedPreferences("nova_home_apps", Context.MODE_PRIVATE)
        val pkgs = synchronized(homeApps) {
            homeApps.joinToString(",") { it.packageName }
        }
        prefs.edit().putString("packages", pkgs).apply()
    }

    /**
     * Offsets are stored as given, with no range check.
     */
    fun saveClockOffset(x: Float, y: Float) {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        prefs.edit().putFloat("clock_offset_x", x).putFloat("clock_offset_y", y).apply()
    }

    /**
     * Returns (0, 0) when nothing was saved.
     */
    fun loadClockOffset(): Pair<Float, Float> {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        val x = prefs.getFloat("clock_offset_x", 0f)
        val y = prefs.getFloat("clock_offset_y", 0f)
        return Pair(x, y)
    }

    /**
     * Clamped to 0.7..1.4 on save and again on load, so 2.0 is stored as 1.4, and an out-of-range
     * stored value is pulled back as well.
     */
    fun saveClockScale(scale: Float) {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        prefs.edit().putFloat("clock_scale", scale.coerceIn(0.7f, 1.4f)).apply()
    }

    fun loadClockScale(): Float {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        return prefs.getFloat("clock_scale", 1f).coerceIn(0.7f, 1.4f)
    }

    /**
     * Stores two floats per package under keys prefixed pos_x_ and pos_y_.
     */
    fun saveAppPosition(packageName: String, x: Float, y: Float) {
        val prefs = context.getSharedPreferences("nova_home_positions", Context.MODE_PRIVATE)
        prefs.edit().putFloat("pos_x_$packageName", x).putFloat("pos_y_$packageName", y).apply()
    }

    /**
     * Returns (0, 0) for a package never saved, which cannot be told apart from a saved (0, 0).
     */
    fun loadAppPosition(packageName: String): Pair<Float, Float> {
        val prefs = context.getSharedPreferences("nova_home_positions", Context.MODE_PRIVATE)
        val x = prefs.getFloat("pos_x_$packageName", 0f)
        val y = prefs.getFloat("pos_y_$packageName", 0f)
        return Pair(x, y)
    }

    fun saveStickyNoteText(text: String) {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("sticky_note_text", text).apply()
    }

    /**
     * The long default applies when nothing is saved. The shorter elvis fallback only covers a
     * null returned despite that default.
     */
    fun loadStickyNoteText(): String {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        return prefs.getString("sticky_note_text", "✨ 3D Quick Note\nTap to edit note or set reminders.") ?: "✨ 3D Quick Note"
    }

    fun saveStickyNotePosition(x: Float, y: Float) {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        prefs.edit().putFloat("sticky_pos_x", x).putFloat("sticky_pos_y", y).apply()
    }

    /**
     * Defaults to (0, 0), like the other positions.
     */
    fun loadStickyNotePosition(): Pair<Float, Float> {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        val x = prefs.getFloat("sticky_pos_x", 0f)
        val y = prefs.getFloat("sticky_pos_y", 0f)
        return Pair(x, y)
    }

    fun setStickyNoteVisible(visible: Boolean) {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("sticky_note_visible", visible).apply()
    }

    /**
     * The note counts as visible until false is saved through setStickyNoteVisible.
     */
    fun isStickyNoteVisible(): Boolean {
        val prefs = context.getSharedPreferences("nova_widget_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("sticky_note_visible", true)
    }
}
