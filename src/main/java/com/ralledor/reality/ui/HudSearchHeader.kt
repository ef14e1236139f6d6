/*
 * Renders the app drawer's header at an offset the caller gives, and sends both user input and its
 * own measurements back out through callbacks. The caller owns the query: the field shows the
 * query argument and passes each edit, voice result, submit and clear upward, with a flag that
 * tells spoken text from typed text. Two kinds of measurement leave the header: its bottom edge on
 * every layout pass, and the floor and width of the gravity area whenever the drawer's size
 * changes.
 */
package com.ralledor.reality.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.graphics.NovaRenderer
import com.ralledor.reality.physics.LauncherGravityEngine

/**
 * The drawer's header: title, item count, the filter field (typed text and spoken text both reach
 * onQueryChange, with fromVoice), Clear, Speak to Search, Close Drawer, and the zero-gravity
 * switch with its reset. Once laid out it reports the gravity bounds of a drawer of width × height
 * px: the header's bottom as the top bound, the floor as the bottom bound, and the bounds' width.
 */
@Composable
fun HudSearchHeader(
    renderer: NovaRenderer,
    manager: AppManager,
    engine: LauncherGravityEngine,
    title: String,
    subtitle: String,
    itemCount: Int,
    query: String,
    enabled: Boolean,
    x: Float,
    y: Float,
    onQueryChange: (String, Boolean) -> Unit,
    active: Boolean,
    hint: String,
    width: Float,
    height: Float,
    onSubmit: (String, Boolean) -> Unit,
    onClear: () -> Unit,
    onFocus: () -> Unit,
    columns: Int,
    onZeroGravityChange: (Boolean, Int) -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    onTopBound: (Float) -> Unit,
    onBottomBound: (Float) -> Unit,
    onBoundsWidth: (Float) -> Unit,
    onReset: () -> Unit
) {
    val density = LocalDensity.current
    // The world's rim colour gives red, green and blue as floats from x, y and z; it tints the
    // subtitle, the cursor and the switch track.
    val accent = renderer.currentWorld.rimColor.let { Color(it.x, it.y, it.z) }
    // The placeholder slot reads the query through state, so it follows every change.
    val queryState = remember { mutableStateOf(query) }
    queryState.value = query
    // Spoken text reaches the same onQueryChange with fromVoice set to true, while typing passes
    // false.
    val speak = rememberSpeechSearch { onQueryChange(it, true) }
    // The floor sits 24dp above the bottom: at density 3.0 that is 72px, so a height of 2000 gives
    // a bottom bound of 1928.
    val floorMarginPx = with(density) { 24.dp.toPx() }
    // Keyed on width and height, so the floor and width are sent once at start and again only when
    // the drawer's size changes, not on every recomposition.
    LaunchedEffect(width, height) {
        onBottomBound(height - floorMarginPx)
        onBoundsWidth(width)
    }

    // The lambda form of offset applies x and y, truncated to whole pixels, at placement.
    // onGloballyPositioned comes after the padding, so it measures the content inside it: content
    // at window y 40 with height 300 reports a top bound of 340, sent again whenever the layout
    // moves or resizes.
    Column(
        modifier = Modifier
            .offset { IntOffset(x.toInt(), y.toInt()) }
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .onGloballyPositioned { onTopBound(it.positionInWindow().y + it.size.height) }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The folder count reads manager.appGroups at each recomposition, giving text such
                // as "12 items · 3 folders · 4 per row · …".
                Text("$itemCount items · ${manager.appGroups.size} folders · $columns per row · $subtitle", color = accent, fontSize = 12.sp)
            }
            IconButton(onClick = onCancel, content = closeDrawerIcon)
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0x22FFFFFF), RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                // A controlled field: edits are sent up without being applied here, so new text
                // appears only once the caller passes it back as query. The Search key submits the
                // current query as typed, and onFocus fires each time the field gains focus.
                BasicTextField(
                    value = query,
                    onValueChange = { onQueryChange(it, false) },
                    enabled = enabled,
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                    cursorBrush = SolidColor(accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSubmit(query, false) }, onDone = { onDone() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("drawerFilter")
                        .onFocusChanged { if (it.isFocused) onFocus() },
                    decorationBox = { inner -> SearchPlaceholderSlot(queryState)(inner) }
                )
            }
            // Clear is shown only while there is text to clear.
            if (query.isNotEmpty()) IconButton(onClick = onClear, content = clearFilterIcon)
            IconButton(onClick = speak, content = drawerSpeakIcon)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Zero Gravity", color = Color.White, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            // Reports the switch's new state together with the engine's body count at the moment
            // of the tap.
            Switch(
                checked = active,
                onCheckedChange = { onZeroGravityChange(it, engine.bodies.size) },
                colors = SwitchDefaults.colors(checkedTrackColor = accent),
                modifier = Modifier.testTag("zeroGravity")
            )
            // Reset is offered only while zero gravity is on; the weighted spacer after it pushes
            // the hint to the right end.
            if (active) TextButton(onClick = onReset) { Text("↺ Reset", color = Color.White, fontSize = 12.sp) }
            Spacer(Modifier.weight(1f))
            Text(hint, color = Color(0x88FFFFFF), fontSize = 11.sp)
        }
    }
}

/** Speak to Search: returns what starts the speech recogniser; the first result goes to onSpoken. */
@Composable
internal fun rememberSpeechSearch(onSpoken: (String) -> Unit): () -> Unit {
    // The callback keeps only the first recognised phrase and does nothing when the user cancels
    // or no results come back.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (result.resultCode == Activity.RESULT_OK && spoken != null) onSpoken(spoken)
    }
    return {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // If no activity can handle the recogniser intent, launch throws, and the catch turns the
        // tap into a no-op.
        try { launcher.launch(intent) } catch (_: Exception) {}
    }
}
