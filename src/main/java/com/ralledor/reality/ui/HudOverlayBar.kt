/*
 * Lays out the app drawer as sideways pages of folder and app tiles, each tile placed on a
 * LauncherGravityEngine body. drawerItems filters folders and then apps by the query, and
 * HudOverlayBar cuts the result into pages of DRAWER_PAGE_SIZE. For each page, layoutDrawerPage
 * places bodies in engine.bodies, keyed by item id, whenever the page or the pager's size changes.
 * Each tile is drawn at its body's position and rotation. Whether zero gravity is on decides which
 * gesture handler each tile uses and whether the pager can be swiped.
 */
package com.ralledor.reality.ui

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.offset
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppCategory
import com.ralledor.reality.objects.AppGroup
import com.ralledor.reality.physics.LauncherGravityEngine
import kotlin.math.roundToInt

/** Items a drawer page holds: 4 columns by 5 rows, as layoutDrawerPage places them. */
internal const val DRAWER_PAGE_SIZE = 20

/** The drawer's folders, then its apps, narrowed to those whose name (or package) holds query. */
internal fun drawerItems(manager: AppManager, query: String): List<DrawerGridItem> {
    // The query is trimmed and lowercased, and an empty query keeps everything. For example, "
    // Cam " becomes "cam", which matches an app labelled Camera or one whose package name contains
    // cam. Folders match on their name only.
    val q = query.trim().lowercase()
    val folders = manager.appGroups.filter { q.isEmpty() || it.name.lowercase().contains(q) }.map { DrawerGridItem.Folder(it) }
    val apps = manager.allApps.filter {
        q.isEmpty() || it.label.lowercase().contains(q) || it.packageName.lowercase().contains(q)
    }.map { DrawerGridItem.App(it) }
    // Folders come first, so they fill the first cells of the first page before any app.
    return folders + apps
}

/**
 * The drawer's body: its items in sideways pages of 20, each item drawn where its gravity body is.
 * Outside zero gravity a tap launches (onLaunch) or opens a folder (onSelectFolder), a long press
 * inspects, a drag marks the app (onSelectApp, then onReleaseApp on release) and a swipe down
 * dismisses; in zero gravity detectGravityGestures takes over and a tap opens the app (onOpen).
 * Apps of category are ringed.
 */
@Composable
fun HudOverlayBar(
    context: Context,
    renderer: NovaRenderer,
    manager: AppManager,
    engine: LauncherGravityEngine,
    query: String,
    onSelectApp: (App3DObject) -> Unit,
    category: AppCategory,
    onSelectFolder: (AppGroup) -> Unit,
    onDismiss: () -> Unit,
    onInspect: (App3DObject) -> Unit,
    onLaunch: (App3DObject) -> Unit,
    onOpen: (App3DObject) -> Unit,
    onReleaseApp: (App3DObject) -> Unit
) {
    manager.appsVersion // recompose when the lists change
    val items = drawerItems(manager, query)
    // chunked splits the list into pages of 20, so 45 items give pages of 20, 20 and 5. An empty
    // list still yields one empty page, so the pager has a page on which to show "No apps match".
    val pages = items.chunked(DRAWER_PAGE_SIZE).ifEmpty { listOf(emptyList()) }
    val pagerState = rememberPagerState { pages.size }
    val density = LocalDensity.current
    var size by remember { mutableStateOf(IntSize.Zero) }
    // The vibrator may be null, and any exception from vibrate is swallowed. A long press
    // therefore reaches onInspect whether or not the 40 ms buzz plays.
    val vibrator = remember(context) { context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }
    val inspect: (App3DObject) -> Unit = { app ->
        try { vibrator?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)) } catch (_: Exception) {}
        onInspect(app)
    }

    // Only the shown page's bodies float, so bodies of other pages can't collide with them unseen.
    val current = pages.getOrElse(pagerState.currentPage) { emptyList() }
    // Off-page bodies are found as the engine's keys minus this page's item ids, then removed.
    // While gravity is off, nothing is pruned.
    LaunchedEffect(engine.isGravityActive, current) {
        if (engine.isGravityActive) {
            val ids = current.map { it.id }.toSet()
            (engine.bodies.keys - ids).forEach { engine.bodies.remove(it) }
        }
    }

    // Swiping between pages is turned off in zero gravity, so sideways drags reach the floating
    // tiles instead.
    HorizontalPager(
        state = pagerState,
        userScrollEnabled = !engine.isGravityActive,
        modifier = Modifier.fillMaxSize().onSizeChanged { size = it }.testTag("drawerPager")
    ) { page ->
        val pageItems = pages[page]
        // Placement is redone whenever the page's items or the pager's size change; the first run
        // can see a zero size.
        LaunchedEffect(pageItems, size) {
            layoutDrawerPage(size.width.toFloat(), size.height.toFloat(), density, pageItems, engine)
        }
        // This backdrop handler gets no-op callbacks with fling and long press turned off, so here
        // only its onCloseDrawer does anything.
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) {
                detectTapLongPressAndFling(
                    onTap = {}, onLongPress = {}, onDragStart = {}, onDrag = {}, onDragEnd = { _, _ -> },
                    allowFling = false, allowLongPress = false, onCloseDrawer = onDismiss, isHorizontalScrollable = true
                )
            }
        ) {
            // The message depends on the whole filtered list, not the page, so it appears only on
            // the single empty page.
            if (items.isEmpty()) {
                Text("No apps match", color = Color(0x99FFFFFF), modifier = Modifier.align(Alignment.Center))
            }
            val tiltX = renderer.motionEngine.spatialTiltX
            val tiltY = renderer.motionEngine.spatialTiltY
            for (item in pageItems) {
                // Items with no body yet, because placement hasn't run or they were pruned, are
                // not drawn.
                val body = engine.bodies[item.id] ?: continue
                // half is half of the 80 dp tile width, so a body's x and y mark a point 40 dp in
                // from the tile's left edge and 40 dp below its top. At density 2.5, half is 100
                // px, and a body at (300, 500) puts the tile's corner at (200, 400).
                val half = with(density) { 40.dp.toPx() }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .offset { IntOffset((body.x - half).roundToInt(), (body.y - half).roundToInt()) }
                        .width(80.dp)
                        .graphicsLayer { rotationZ = body.rotation }
                        .testTag(item.id)
                        .pointerInput(item, engine.isGravityActive) {
                            // pointerInput is keyed on the item and the gravity flag, so toggling
                            // zero gravity restarts the handler in the other mode.
                            if (engine.isGravityActive) {
                                detectGravityGestures(engine, item, onDismiss, onOpen, onSelectFolder, inspect)
                            } else {
                                detectTapLongPressAndFling(
                                    onTap = {
                                        when (item) {
                                            is DrawerGridItem.App -> onLaunch(item.app)
                                            is DrawerGridItem.Folder -> onSelectFolder(item.group)
                                        }
                                    },
                                    onLongPress = { (item as? DrawerGridItem.App)?.let { inspect(it.app) } },
                                    onDragStart = { (item as? DrawerGridItem.App)?.let { onSelectApp(it.app) } },
                                    onDrag = {},
                                    onDragEnd = { _, _ -> (item as? DrawerGridItem.App)?.let { onReleaseApp(it.app) } },
                                    allowFling = false,
                                    allowLongPress = true,
                                    onCloseDrawer = onDismiss,
                                    isHorizontalScrollable = true
                                )
                            }
                        }
                ) {
                    // An app is drawn focused when its category equals the one passed in; a folder
                    // is drawn as a FolderTile.
                    when (item) {
                        is DrawerGridItem.App -> SpatialCurvedAppIcon(
                            app = item.app, size = 56.dp, tiltX = tiltY, tiltY = tiltX,
                            focused = item.app.category == category
                        )
                        is DrawerGridItem.Folder -> FolderTile(item.group)
                    }
                    Text(
                        when (item) {
                            is DrawerGridItem.App -> item.app.label
                            is DrawerGridItem.Folder -> item.group.name
                        },
                        color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/** A folder in the drawer: a glass square showing up to four of its apps. */
@Composable
private fun FolderTile(group: AppGroup) {
    // The 56 dp square with 4 dp padding leaves 48 dp. Each 22 dp icon sits at 0 or 25 dp on each
    // axis, with i % 2 choosing the column and i / 2 the row, so icon 3 spans 25 to 47 dp and
    // fits. Only the first four apps are drawn.
    Box(
        Modifier.size(56.dp).background(Color(0x33FFFFFF), RoundedCornerShape(16.dp)).padding(4.dp)
    ) {
        group.apps.take(4).forEachIndexed { i, app ->
            SpatialCurvedAppIcon(
                app = app, size = 22.dp,
                modifier = Modifier.offset(x = (i % 2 * 25).dp, y = (i / 2 * 25).dp)
            )
        }
    }
}
