/*
 * Builds the launcher's Compose HUD. HUDOverlay owns the state that screens share and stacks the
 * home screen, drawer, inspect sheet, group dialog, folder modal, settings panel and lock screen
 * in one Box, with later ones drawn over earlier ones. Each overlay is shown by a nullable or
 * boolean state and closes when that state is reset. Opening or closing the drawer, the lock
 * screen or the inspect sheet sets the Compose state and the matching renderer flag or engine call
 * together. HomeScreen turns drags of the clock, home icons and sticky note into offsets saved
 * through AppManager, and the drawer steps LauncherGravityEngine once per frame while its bodies
 * move.
 */
package com.ralledor.reality.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralledor.reality.R
import com.ralledor.reality.ai.NovaAIEngine
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.WorldTheme
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppCategory
import com.ralledor.reality.objects.AppGroup
import com.ralledor.reality.physics.LauncherGravityEngine
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The launcher's Compose layer over the 3D view: the home screen (clock, sticky note, search bar,
 * home row, dock), the drawer, the overlays a long press or a folder opens, the settings panel
 * and the lock screen. drawerOpen, locked and inspectApp are shared with the 3D view's gestures.
 */
@Composable
fun HUDOverlay(
    appManager: AppManager,
    renderer: NovaRenderer,
    gravityEngine: LauncherGravityEngine,
    aiEngine: NovaAIEngine,
    drawerOpen: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    inspectApp: MutableState<App3DObject?>
) {
    // The context goes to the drawer, the inspect sheet, the theme panel and the theme sync
    // action. The focus manager is used here only to drop focus when the drawer closes.
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current

    // Time and date start empty and battery starts from renderer.batteryWidget; the loop below
    // fills and refreshes all four.
    val timeText = remember { mutableStateOf("") }
    val dateText = remember { mutableStateOf("") }
    var batteryPct by remember { mutableIntStateOf(renderer.batteryWidget.batteryPct) }
    var charging by remember { mutableStateOf(renderer.batteryWidget.isCharging) }
    // motionEnabled is kept as a MutableState rather than a delegate, so the lock screen receives
    // the state itself. The settings panel writes both this state and
    // renderer.motionEngine.isEnabled.
    val motionEnabled = remember { mutableStateOf(renderer.motionEngine.isEnabled) }
    // Keyed on Unit, this runs once while HUDOverlay stays composed and is cancelled with it. The
    // formatters are built once, with the locale current at start. Battery is polled, not
    // observed, so a change in renderer.batteryWidget shows on the next tick, within about a
    // second. The time pattern gives 24-hour hours and minutes; the date pattern gives the full
    // weekday, the full month name and the day of the month.
    LaunchedEffect(Unit) {
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dateFormat = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
        while (true) {
            val now = Date()
            timeText.value = timeFormat.format(now)
            dateText.value = dateFormat.format(now)
            batteryPct = renderer.batteryWidget.batteryPct
            charging = renderer.batteryWidget.isCharging
            delay(1000)
        }
    }

    // inspect and closeInspect each change the shared inspectApp state and the spatial animation
    // engine as a pair, so the sheet drawn below and the 3D view agree on which app is being
    // inspected.
    val launch: (App3DObject) -> Unit = { appManager.launchApp(it) }
    val inspect: (App3DObject) -> Unit = {
        inspectApp.value = it
        renderer.spatialAnimationEngine.inspectApp(it)
    }
    val closeInspect = {
        inspectApp.value = null
        renderer.spatialAnimationEngine.dismissInspect()
    }
    // Each of these drives one overlay: a non-null groupFor shows the group dialog for that app, a
    // non-null openFolder shows that folder, and showThemes shows the settings panel. showNames is
    // toggled only from the panel and reaches icons as pinned = !showNames.
    var groupFor by remember { mutableStateOf<App3DObject?>(null) }
    var openFolder by remember { mutableStateOf<AppGroup?>(null) }
    var showThemes by remember { mutableStateOf(false) }
    var showNames by remember { mutableStateOf(true) }

    // Home icons' saved drag offsets, read from AppManager until changed here.
    val positions = remember { mutableStateMapOf<String, Offset>() }
    // Once the in-memory map has an entry, it wins, so after a save or a reset here later reads
    // don't go back to storage. Otherwise the stored pair is read as (x, y).
    fun savedPosition(pkg: String) = positions[pkg] ?: appManager.loadAppPosition(pkg).let { Offset(it.first, it.second) }

    // Children of this Box stack in composition order. The home screen, composed first, lies
    // beneath every overlay, and the lock screen, composed last, covers everything.
    Box(Modifier.fillMaxSize()) {
        // onSavePosition writes the map first, so the new offset is drawn at once, and then
        // persists it. onOpenDrawer and onLock each set both the Compose flag and the matching
        // renderer flag.
        HomeScreen(
            appManager, renderer, aiEngine, timeText.value, dateText.value, showNames, inspectApp.value,
            launch, inspect, closeInspect, ::savedPosition,
            onSavePosition = { pkg, offset -> positions[pkg] = offset; appManager.saveAppPosition(pkg, offset.x, offset.y) },
            onOpenFolder = { openFolder = it },
            onOpenDrawer = { drawerOpen.value = true; renderer.isAllAppsMode = true },
            onOpenThemes = { showThemes = true },
            onLock = { locked.value = true; renderer.isLockScreenActive = true }
        )

        // The drawer is composed only while drawerOpen is true, so its remembered state, such as
        // its query, starts fresh on every opening. Its close callback undoes both flags, sends
        // gravity bodies home and drops focus from the drawer's search field.
        if (drawerOpen.value) {
            Drawer(context, appManager, renderer, gravityEngine, aiEngine, launch, inspect, { openFolder = it }) {
                drawerOpen.value = false
                renderer.isAllAppsMode = false
                gravityEngine.resetToHome()
                focusManager.clearFocus()
            }
        }

        // The sheet shows whenever inspectApp is set, whichever side set it. onGroup closes the
        // inspection before opening the group dialog, so the two don't show together.
        // onResetPosition zeroes both the map entry and the stored offset, which puts the icon
        // back on its home-row slot.
        inspectApp.value?.let { app ->
            AppInspectSheet(
                context, appManager, app, launch,
                onGroup = { closeInspect(); groupFor = it },
                onResetPosition = { positions[it.packageName] = Offset.Zero; appManager.saveAppPosition(it.packageName, 0f, 0f) },
                onClose = closeInspect
            )
        }
        // Creating a group also calls notifyAppsChanged, so screens that read appsVersion
        // recompose with the new group. Dismissing only clears groupFor.
        groupFor?.let { app -> CreateGroupDialog(appManager, app, onCreated = { groupFor = null; appManager.notifyAppsChanged() }) { groupFor = null } }
        openFolder?.let { group -> FolderModal(appManager, group, launch) { openFolder = null } }

        // The sync effect is keyed on both the theme and a counter, and nothing runs until a first
        // choice sets syncTheme. A pick from the theme list changes only the theme, so picking the
        // current one again does not rerun the action. A wallpaper change also bumps syncCount, so
        // even the same theme restarts it.
        var syncTheme by remember { mutableStateOf<WorldTheme?>(null) }
        var syncCount by remember { mutableIntStateOf(0) }
        syncTheme?.let { theme -> LaunchedEffect(theme, syncCount, block = HUDOverlaySyncThemeAction(context, theme)) }
        // State remembered inside this branch lives only while the panel is open. Closing the
        // panel drops it, and reopening reads the clock scale and note visibility afresh.
        if (showThemes) {
            var clockScale by remember { mutableFloatStateOf(appManager.loadClockScale()) }
            var noteVisible by remember { mutableStateOf(appManager.isStickyNoteVisible()) }
            // Read when the panel opens, so a world a command chose shows as current.
            var world by remember { mutableStateOf(renderer.currentWorld) }
            // Each change updates the panel's local state and is persisted or pushed to the
            // renderer. Scale and sticky-note changes also call notifyAppsChanged, so HomeScreen,
            // which loads both on recomposition, redraws. onWallpaperChange expects the name of a
            // WorldTheme constant, since valueOf throws on any other string. showNames is not
            // persisted, so it starts as true whenever HUDOverlay is composed anew.
            HudThemePanelContent(
                context, appManager, world,
                onThemeSelected = { renderer.currentWorld = it; world = it; syncTheme = it },
                isDark = true,
                onWallpaperChange = { syncTheme = WorldTheme.valueOf(it); syncCount++ },
                scale = clockScale,
                onScaleChange = { clockScale = it; appManager.saveClockScale(it); appManager.notifyAppsChanged() },
                motionEnabled = motionEnabled.value,
                onMotionChange = { renderer.motionEngine.isEnabled = it; motionEnabled.value = it },
                showNames = showNames,
                onNamesChange = { showNames = it },
                showStickyNote = noteVisible,
                onStickyNoteChange = { noteVisible = it; appManager.setStickyNoteVisible(it); appManager.notifyAppsChanged() },
                onClose = { showThemes = false }
            )()
        }

        // The lock screen fades in and out over everything else. It gets the time, date and motion
        // states themselves rather than their values, so it follows the clock loop. onUnlock
        // clears both the shared flag and renderer.isLockScreenActive.
        AnimatedVisibility(visible = locked.value, enter = fadeIn(), exit = fadeOut()) {
            HUDOverlayLockScreenContent(
                renderer, batteryPct, charging,
                onUnlock = { locked.value = false; renderer.isLockScreenActive = false },
                timeText, dateText, motionEnabled
            )(this)
        }
    }
}

/**
 * Draws the home page from top to bottom: search bar, AI reply and suggestions, draggable clock,
 * sticky note, home folders, home row, drawer button and dock. It keeps only drag and layout state
 * of its own; persistent changes go through AppManager or through the callbacks from HUDOverlay.
 */
@Composable
private fun HomeScreen(
    appManager: AppManager,
    renderer: NovaRenderer,
    aiEngine: NovaAIEngine,
    time: String,
    date: String,
    showNames: Boolean,
    selectedApp: App3DObject?,
    launch: (App3DObject) -> Unit,
    inspect: (App3DObject) -> Unit,
    closeInspect: () -> Unit,
    savedPosition: (String) -> Offset,
    onSavePosition: (String, Offset) -> Unit,
    onOpenFolder: (AppGroup) -> Unit,
    onOpenDrawer: () -> Unit,
    onOpenThemes: () -> Unit,
    onLock: () -> Unit
) {
    // The value is unused; reading it ties this scope to appsVersion, as the drawer does. A change
    // to it therefore re-runs the reads below of groups, home apps, dock apps, clock scale and
    // note visibility.
    appManager.appsVersion
    // reply holds what processAICommand returned for the last submitted search. It is cleared on
    // each edit, so an answer does not stay under a query it no longer belongs to.
    var query by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf<String?>(null) }
    // A spoken result replaces the query and filters apps just as typing does, but it leaves any
    // earlier reply in place.
    val speak = rememberSpeechSearch {
        query = it
        appManager.filterApps(it)
    }
    // The stored clock offset is read once per HomeScreen. After that, clockX and clockY hold the
    // live position, which the drag detector below moves.
    val savedClock = remember { appManager.loadClockOffset() }
    val clockX = remember { mutableFloatStateOf(savedClock.first) }
    val clockY = remember { mutableFloatStateOf(savedClock.second) }
    // homeSlots maps each home-row index to its slot's window bounds, and dockRect holds the
    // dock's bounds. Both refresh on every layout and serve only the hit test at the end of an
    // icon drag. drags holds the running drag delta per package, and the mere presence of a key
    // marks that icon as being dragged.
    val homeSlots = remember { mutableStateMapOf<Int, Rect>() }
    var dockRect by remember { mutableStateOf(Rect.Zero) }
    val drags = remember { mutableStateMapOf<String, Offset>() }

    Column(Modifier.fillMaxSize().padding(top = 36.dp, bottom = 20.dp)) {
        // Search bar
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                .background(Color(0x33FFFFFF), RoundedCornerShape(22.dp)).padding(horizontal = 14.dp)
        ) {
            // Each keystroke filters the app lists. Only the keyboard's search action sends the
            // text to the AI engine, whose answer then appears under the bar.
            BasicTextField(
                value = query,
                onValueChange = { query = it; reply = null; appManager.filterApps(it) },
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = SolidColor(Color(0xFF00E5FF)),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { reply = aiEngine.processAICommand(query) }),
                modifier = Modifier.weight(1f).padding(vertical = 12.dp).testTag("search"),
                decorationBox = { inner ->
                    if (query.isEmpty()) Text(stringResource(R.string.search_hint), color = Color(0x80FFFFFF), fontSize = 14.sp)
                    inner()
                }
            )
            IconButton(onClick = speak, content = homeSpeakIcon)
            IconButton(onClick = onOpenThemes, content = settingsThemesIcon)
            IconButton(onClick = onLock) { Icon(Icons.Default.Lock, contentDescription = "Lock", tint = Color(0xCCFFFFFF), modifier = Modifier.size(18.dp)) }
        }
        reply?.let { Text(it, color = Color(0xFF00E5FF), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)) }
        // Suggestions are hidden while a query is typed and when the engine returns none. Tapping
        // a suggestion launches its app.
        if (query.isEmpty()) {
            val suggested = aiEngine.getSuggestedApps()
            if (suggested.isNotEmpty()) {
                Row(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Now:", color = Color(0x99FFFFFF), fontSize = 11.sp)
                    for (app in suggested) {
                        Text(
                            app.label, color = Color.White, fontSize = 11.sp,
                            modifier = Modifier.background(Color(0x2200E5FF), RoundedCornerShape(10.dp)).clickable { launch(app) }.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }
            }
        }

        // Clock, dragged and scaled as saved
        val clockScale = appManager.loadClockScale()
        // The offset comes before the scale layer, and a graphics layer's scale doesn't change
        // layout, so scaling leaves the clock's slot where it is. The scale is reloaded from
        // AppManager on each recomposition rather than remembered. pointerInput is keyed on Unit,
        // so the detector starts once; it is handed the clockX and clockY states, not their
        // values.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .offset { IntOffset(clockX.floatValue.roundToInt(), clockY.floatValue.roundToInt()) }
                .graphicsLayer { scaleX = clockScale; scaleY = clockScale }
                .testTag("clock")
                .pointerInput(Unit) { detectClockOffsetDrag({ _, _ -> }, appManager, clockX, clockY) }
        ) {
            Text(time, color = Color.White, fontSize = 64.sp, fontWeight = FontWeight.Light)
            Text(date, color = Color(0xCCFFFFFF), fontSize = 15.sp)
        }

        // Visibility is read from AppManager each time, so hiding the note from its own button
        // takes effect on the next recomposition.
        if (appManager.isStickyNoteVisible()) StickyNote(appManager)

        // The weighted spacer takes all free height, which pins the folders, home row, drawer
        // button and dock to the bottom.
        Spacer(Modifier.weight(1f))

        // Folders kept on the home screen
        val homeFolders = appManager.appGroups.filter { it.isFolderOnHome }
        // Only groups flagged isFolderOnHome appear here; a tap opens the folder through
        // HUDOverlay's FolderModal.
        if (homeFolders.isNotEmpty()) {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                for (group in homeFolders) {
                    Text(
                        "📁 ${group.name}", color = Color.White, fontSize = 13.sp,
                        modifier = Modifier.background(Color(0x33FFFFFF), RoundedCornerShape(12.dp)).clickable { onOpenFolder(group) }.padding(10.dp)
                    )
                }
            }
        }

        // Home row
        val homeApps = appManager.homeApps.toList()
        // homeApps is a copy taken before this loop, so the list iterated here stays fixed for
        // this pass even if a drag end reorders the live list.
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp).testTag("homeRow")) {
            homeApps.forEachIndexed { index, app ->
                val pkg = app.packageName
                // An icon is drawn at its saved offset plus the running drag. With base (30, 0)
                // and drag (-10, 5), it sits 20 px right of its slot and 5 px down. While dragged,
                // it is drawn at 1.1 scale.
                val drag = drags[pkg] ?: Offset.Zero
                val base = savedPosition(pkg)
                // onGloballyPositioned comes before offset in the chain, so homeSlots records the
                // slot's own bounds without the icon's offset. onDragEnd adds base and moved back
                // in to find where the icon's centre actually is.
                HudAppItemContent(
                    this, app,
                    selected = selectedApp == app,
                    pinned = !showNames,
                    running = app.isLaunching,
                    alpha = 1f,
                    scale = if (drags.containsKey(pkg)) 1.1f else 1f,
                    modifier = Modifier
                        .onGloballyPositioned { homeSlots[index] = it.boundsInWindow() }
                        .offset { IntOffset((base.x + drag.x).roundToInt(), (base.y + drag.y).roundToInt()) }
                        .testTag("home_$pkg"),
                    onSelect = { closeInspect() },
                    onLaunch = { launch(app) },
                    onLongPress = { inspect(app) },
                    onDragStart = { drags[pkg] = Offset.Zero },
                    onDrag = { drags[pkg] = (drags[pkg] ?: Offset.Zero) + it },
                    onDragEnd = {
                        val moved = drags.remove(pkg) ?: Offset.Zero
                        val centre = (homeSlots[index] ?: Rect.Zero).center + base + moved
                        val target = homeSlots.entries.firstOrNull { it.key != index && it.value.contains(centre) }?.key
                        when {
                            // Drop targets are checked in order: the dock first, then any other
                            // home slot; otherwise the icon keeps its new offset. Example: slot 0
                            // centred at (100, 900), with base (0, 0) and dragged by (150, 0),
                            // ends with its centre at (250, 900). If slot 1 spans x 200 to 300 at
                            // that height, apps 0 and 1 swap order. On a dock or slot drop the
                            // offset isn't saved, so the icon is drawn at its old base again. An
                            // unmeasured slot counts as Rect.Zero.
                            dockRect.contains(centre) -> appManager.addAppToDock(app)
                            // Reordering is followed by notifyAppsChanged so the row recomposes in
                            // its new order; the dock branch above makes no such call here.
                            target != null -> { appManager.reorderHomeApps(index, target); appManager.notifyAppsChanged() }
                            else -> onSavePosition(pkg, base + moved)
                        }
                    },
                    onClose = closeInspect
                )()
            }
        }

        // Opening the drawer goes through HUDOverlay, so renderer.isAllAppsMode is set along with
        // drawerOpen.
        TextButton(onClick = onOpenDrawer, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Icon(Icons.Default.Apps, contentDescription = "Open Drawer", tint = Color.White, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("All apps", color = Color.White, fontSize = 12.sp)
        }

        // Dock
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .background(Color(0x26FFFFFF), RoundedCornerShape(28.dp)).padding(10.dp)
                .onGloballyPositioned { dockRect = it.boundsInWindow() }
                .testTag("dock")
        ) {
            // Dock icons are pinned and their drag callbacks do nothing, so they can be tapped or
            // long-pressed but not moved. The dock's bounds are captured above only so that home
            // icons can be dropped onto it.
            for (app in appManager.dockApps.toList()) {
                HudAppItemContent(
                    this, app,
                    selected = selectedApp == app, pinned = true, running = app.isLaunching, alpha = 1f, scale = 1f,
                    modifier = Modifier.testTag("dock_${app.packageName}"),
                    onSelect = { closeInspect() },
                    onLaunch = { launch(app) },
                    onLongPress = { inspect(app) },
                    onDragStart = {}, onDrag = {}, onDragEnd = {},
                    onClose = closeInspect
                )()
            }
        }
    }
}

/**
 * A draggable note card with an edit dialog. The shown text, the position and the edit buffer are
 * kept apart: a drag moves the card and saves its offset only when the drag ends, and an edit
 * works on a copy that reaches the text and storage only on Save.
 */
@Composable
private fun StickyNote(appManager: AppManager) {
    var text by remember { mutableStateOf(appManager.loadStickyNoteText()) }
    val saved = remember { appManager.loadStickyNotePosition() }
    var position by remember { mutableStateOf(Offset(saved.first, saved.second)) }
    val editingText = remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }

    Column(
        Modifier
            .padding(start = 24.dp, top = 16.dp)
            .offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }
            .width(200.dp)
            .background(Color(0xCC3A2F0B), RoundedCornerShape(14.dp))
            .pointerInput(Unit) {
                // Each move adds its delta to position and consumes the change, so enclosing
                // gestures don't also act on it. Position is persisted once, in onDragEnd, rather
                // than on every move.
                detectDragGestures(onDragEnd = { appManager.saveStickyNotePosition(position.x, position.y) }) { change, amount ->
                    change.consume()
                    position += amount
                }
            }
            .padding(12.dp)
            .testTag("stickyNote")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // Opening the editor copies the current text into the buffer, so leftovers from an
            // earlier cancelled edit don't reappear.
            IconButton(onClick = { editingText.value = text; editing = true }, modifier = Modifier.size(28.dp), content = editNoteIcon)
            // Hiding persists the flag and notifies; HomeScreen then stops composing the note.
            IconButton(onClick = { appManager.setStickyNoteVisible(false); appManager.notifyAppsChanged() }, modifier = Modifier.size(28.dp), content = hideNoteIcon)
        }
        Text(text, color = Color.White, fontSize = 13.sp)
    }

    // The editor shows while editing is true. The close icon and Cancel both just clear the flag,
    // which discards whatever is in the buffer.
    if (editing) {
        Box(Modifier.fillMaxSize().background(Color(0x99000000))) {
            Column(
                Modifier.align(Alignment.Center).padding(20.dp).fillMaxWidth()
                    .background(Color(0xF0101828), RoundedCornerShape(20.dp)).padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Sticky Note", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = { editing = false }, content = closeIcon)
                }
                BasicTextField(
                    value = editingText.value,
                    onValueChange = { editingText.value = it },
                    textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                    cursorBrush = SolidColor(Color(0xFFFFD54F)),
                    modifier = Modifier.fillMaxWidth().height(120.dp).background(Color(0x22FFFFFF), RoundedCornerShape(12.dp)).padding(12.dp).testTag("noteEditor"),
                    decorationBox = { inner -> HUDOverlayNoteTextField(editingText)(inner) }
                )
                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    // Clear empties only the buffer; the note keeps its text until Save copies the
                    // buffer into text and storage.
                    TextButton(onClick = { editingText.value = "" }, content = clearNoteLabel)
                    TextButton(onClick = { editing = false }, content = cancelNoteLabel)
                    Button(
                        onClick = { text = editingText.value; appManager.saveStickyNoteText(text); editing = false },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD54F)),
                        content = saveNoteLabel
                    )
                }
            }
        }
    }
}

/**
 * The all-apps screen: a dim backdrop with the paged grid and the header drawn over it. It
 * advances the gravity simulation each frame and wires the header's search, zero-gravity switch
 * and bounds into gravityEngine.
 */
@Composable
private fun Drawer(
    context: Context,
    appManager: AppManager,
    renderer: NovaRenderer,
    gravityEngine: LauncherGravityEngine,
    aiEngine: NovaAIEngine,
    launch: (App3DObject) -> Unit,
    inspect: (App3DObject) -> Unit,
    openFolder: (AppGroup) -> Unit,
    close: () -> Unit
) {
    appManager.appsVersion
    val focusManager = LocalFocusManager.current
    var query by remember { mutableStateOf("") }
    var size by remember { mutableStateOf(IntSize.Zero) }
    // The highlighted category comes from the first suggested app, or is OTHER when there are no
    // suggestions. It is worked out again on each recomposition.
    val category = aiEngine.getSuggestedApps().firstOrNull()?.category ?: AppCategory.OTHER

    // While bodies float or spring home, each frame steps them with the phone's tilt.
    LaunchedEffect(gravityEngine.isGravityActive, gravityEngine.isResettingToHome) {
        // The first frame only sets the baseline, so the first step doesn't see a huge gap. Each
        // step then gets the seconds since the previous frame; a gap of 16,666,667 ns gives about
        // 0.0167 s. The loop ends once neither flag is set. A change of either key restarts the
        // effect with a fresh baseline.
        var last = withFrameNanos { it }
        while (gravityEngine.isGravityActive || gravityEngine.isResettingToHome) {
            withFrameNanos { now ->
                gravityEngine.step((now - last) / 1_000_000_000f, renderer.sensorEngine.gravityX, renderer.sensorEngine.gravityY)
                last = now
            }
        }
    }

    // The Box's measured size is stored so the header can be given the drawer's width and height
    // in pixels. Both are zero until the first measure.
    Box(Modifier.fillMaxSize().background(Color(0xE6050814)).onSizeChanged { size = it }.testTag("drawer")) {
        // Dragging an app sets its isHovered flag and releasing it clears the flag. Here, both
        // onOpen and onLaunch launch the app.
        HudOverlayBarContent(
            context, renderer, appManager, gravityEngine, query,
            onSelectApp = { it.isHovered = true },
            category = category,
            onSelectFolder = openFolder,
            onDismiss = close,
            onInspect = inspect,
            onLaunch = launch,
            onOpen = launch,
            onReleaseApp = { it.isHovered = false }
        )()
        // The header's item count uses drawerItems with the same query as the grid, so the two
        // agree. Search is disabled in zero gravity, and focusing it sends bodies home. The switch
        // calls activateZeroGravity or resetToHome, the bound callbacks pass limits straight into
        // gravityEngine, and onReset triggers the shake reset.
        HudSearchHeaderContent(
            renderer, appManager, gravityEngine,
            title = "App Library",
            subtitle = if (gravityEngine.isGravityActive) "zero gravity" else "swipe sideways for pages",
            itemCount = drawerItems(appManager, query).size,
            query = query,
            enabled = !gravityEngine.isGravityActive,
            x = 0f, y = 0f,
            onQueryChange = { q, _ -> query = q },
            active = gravityEngine.isGravityActive,
            hint = "Swipe down to close",
            width = size.width.toFloat(),
            height = size.height.toFloat(),
            onSubmit = { _, _ -> focusManager.clearFocus() },
            onClear = { query = "" },
            onFocus = { gravityEngine.resetToHome() },
            columns = 4,
            onZeroGravityChange = { on, _ -> if (on) gravityEngine.activateZeroGravity() else gravityEngine.resetToHome() },
            onCancel = close,
            onDone = { focusManager.clearFocus() },
            onTopBound = { gravityEngine.topBound = it },
            onBottomBound = { gravityEngine.bottomBound = it },
            onBoundsWidth = { gravityEngine.boundsWidth = it },
            onReset = { gravityEngine.triggerShakeReset() }
        )()
    }
}
