/*
 * Shows settings as a scrollable sheet anchored to the bottom of a dimmed screen. The panel holds
 * no state of its own: each control reports through its callback, and the panel shows a new value
 * only after the caller recomposes it with that value. World rows come from ThemeMeta and are
 * compared with the current theme, and the usage-access row depends on AppManager's permission
 * check.
 */
package com.ralledor.reality.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralledor.reality.R
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.core.WorldTheme

/**
 * The settings and themes panel: the worlds from ThemeMeta (the current one marked), applying the
 * world to the lock screen again, the clock's scale, and three switches: motion parallax, labels on
 * home icons and the sticky note. While usage access is missing, a row opens its settings.
 */
@Composable
fun HudThemePanel(
    context: Context,
    manager: AppManager,
    theme: WorldTheme,
    onThemeSelected: (WorldTheme) -> Unit,
    isDark: Boolean,
    onWallpaperChange: (String) -> Unit,
    scale: Float,
    onScaleChange: (Float) -> Unit,
    motionEnabled: Boolean,
    onMotionChange: (Boolean) -> Unit,
    showNames: Boolean,
    onNamesChange: (Boolean) -> Unit,
    showStickyNote: Boolean,
    onStickyNoteChange: (Boolean) -> Unit,
    onClose: () -> Unit
) {
    val panelColor = if (isDark) Color(0xEE0B1020) else Color(0xEE2A3350)
    // A tap on the dim area closes the panel; unlike HudModal, this clickable keeps the default
    // indication.
    Box(Modifier.fillMaxSize().background(Color(0x88000000)).clickable(onClick = onClose)) {
        // The background sits outside the scroll, so the rounded panel stays in place while its
        // content scrolls. The empty clickable stops taps on the panel from reaching the close
        // handler, and the last padding lies inside the scrolled content.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(panelColor, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .clickable(interactionSource = null, indication = null) {}
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(context.getString(R.string.settings), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose, content = closeIcon)
            }
            Text("Worlds", color = Color(0xAAFFFFFF), fontSize = 12.sp)
            for (meta in ThemeMeta.all(context)) {
                // A row counts as chosen by equality with the current theme, and the other rows
                // get a transparent border.
                val chosen = meta.theme == theme
                // Each row is tagged "world_" followed by its theme's name, so tests can pick a
                // world.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .border(1.dp, if (chosen) meta.accentColor else Color.Transparent, RoundedCornerShape(12.dp))
                        .clickable { onThemeSelected(meta.theme) }
                        .testTag("world_${meta.theme.name}")
                        .padding(10.dp)
                ) {
                    Box(Modifier.size(18.dp).background(meta.accentColor, CircleShape))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(meta.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(meta.desc, color = Color(0x99FFFFFF), fontSize = 12.sp)
                    }
                    if (chosen) Text("✓", color = meta.accentColor, fontSize = 16.sp)
                }
            }
            // Sends the name of the current theme, not of any row.
            TextButton(onClick = { onWallpaperChange(theme.name) }) {
                Text("Apply world to lock screen", color = Color(0xFF00E5FF))
            }
            Spacer(Modifier.height(8.dp))
            // The percentage is scale times 100, truncated: 1.25 shows 125%.
            Text("Clock size ${(scale * 100).toInt()}%", color = Color.White, fontSize = 14.sp)
            // The slider keeps the scale within 0.7..1.4 and passes each new value up while the
            // user drags.
            Slider(value = scale, onValueChange = onScaleChange, valueRange = 0.7f..1.4f, modifier = Modifier.testTag("clockScale"))
            SettingSwitch("Motion parallax", motionEnabled, onMotionChange)
            SettingSwitch("App labels", showNames, onNamesChange)
            SettingSwitch("Sticky note", showStickyNote, onStickyNoteChange)
            // The check runs on each recomposition, so the row goes away once the panel recomposes
            // after access is granted.
            if (!manager.hasUsageStatsPermission()) {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { manager.openUsageStatsSettings() }.padding(vertical = 12.dp)
                ) {
                    Text("Allow usage access for smarter most-used apps ›", color = Color(0xFFFFD54F), fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * The label doubles as the switch's test tag, so "App labels" is both the visible text and the
 * tag.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(label))
    }
}
