/*
 * Holds ready-made Compose content lambdas (icons and button labels) as top-level values, so
 * screens can pass them straight into slot parameters instead of writing the same Icon or Text
 * inline. Values typed @Composable () -> Unit fit slots that take plain content, such as an icon
 * button's body. Values typed @Composable RowScope.() -> Unit match the content slot of Material 3
 * buttons, which lay their children out in a Row. None of them holds state or takes arguments, so
 * each renders the same way wherever it is used and one value can serve any number of screens.
 * Colours are ARGB literals, where the top byte is opacity.
 */
package com.ralledor.reality.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A standalone Close icon at the default Icon size; its contentDescription is what accessibility
 * services read, since no text sits beside it.
 */
val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White) }

/**
 * The red tint sets clearing apart from the white Cancel label; the RowScope receiver lets this be
 * handed directly to a button as its content.
 */
val clearNoteLabel: @Composable RowScope.() -> Unit = { Text("Clear", color = Color(0xFFFCA5A5), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }

val cancelNoteLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }

val saveNoteLabel: @Composable RowScope.() -> Unit = { Text("Save Note", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

val settingsThemesIcon: @Composable () -> Unit = { Icon(Icons.Default.Tune, contentDescription = "Settings & Themes", modifier = Modifier.size(18.dp), tint = Color(0xFFE0E6ED)) }

val homeSpeakIcon: @Composable () -> Unit = { Icon(Icons.Default.Mic, contentDescription = "Speak to Search", modifier = Modifier.size(18.dp), tint = Color(0xFF00E5FF)) }

val editNoteIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = "Edit", modifier = Modifier.size(15.dp), tint = Color.White) }

/**
 * The alpha 0xAA is 170/255, about 67%, so the hide icon draws dimmer than the full-white
 * editNoteIcon of the same 15 dp size.
 */
val hideNoteIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Hide", modifier = Modifier.size(15.dp), tint = Color(0xAAFFFFFF)) }

val clearFilterIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Clear", modifier = Modifier.size(16.dp), tint = Color.White) }

/**
 * This has the same icon, description, size and tint as homeSpeakIcon, but the two are separate
 * values, so restyling one leaves the other unchanged.
 */
val drawerSpeakIcon: @Composable () -> Unit = { Icon(Icons.Default.Mic, contentDescription = "Speak to Search", modifier = Modifier.size(18.dp), tint = Color(0xFF00E5FF)) }

val closeDrawerIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowDownward, contentDescription = "Close Drawer", modifier = Modifier.size(18.dp), tint = Color(0xCCFFFFFF)) }

val groupDialogCloseIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White) }

val cancelGroupLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.White) }

val createGroupLabel: @Composable RowScope.() -> Unit = { Text("Create", color = Color.Black, fontWeight = FontWeight.Bold) }

/**
 * This draws the Close glyph but announces "Done" to screen readers, so the description names the
 * action, not the picture.
 */
val renameDoneIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Done", tint = Color.White) }

val renameFolderIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = "Rename", modifier = Modifier.size(18.dp), tint = Color(0xCCFFFFFF)) }

val cancelRenameIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White) }

/**
 * The button's RowScope lays out the icon, a 4 dp gap and the text in one row, and both share the
 * same red tint.
 */
val deleteFolderLabel: @Composable RowScope.() -> Unit = { 
    Icon(Icons.Default.Delete, contentDescription = "Delete Folder", modifier = Modifier.size(16.dp), tint = Color(0xFFFF6B6B))
    Spacer(Modifier.width(4.dp))
    Text("Delete", color = Color(0xFFFF6B6B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

val folderCloseIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White) }

/**
 * The icon's contentDescription is null because the "Open" text already names the action, so
 * screen readers do not announce it twice; the labels below follow the same pattern.
 */
val openAppLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Black)
    Spacer(modifier = Modifier.width(4.dp))
    Text("Open", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

val groupAppLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CreateNewFolder, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(modifier = Modifier.width(4.dp))
    Text("Group", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

val appInfoLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(modifier = Modifier.width(4.dp))
    Text("App Info", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

val uninstallLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFFF6B6B))
    Spacer(modifier = Modifier.width(4.dp))
    Text("Uninstall", color = Color(0xFFFF6B6B), fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * This label and the next two use a 6 dp gap, where Open, Group, App Info and Uninstall use 4 dp.
 */
val removeFromDockLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFFCA5A5))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Remove from Bottom Dock", color = Color(0xFFFCA5A5), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

val removeFromHomeLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Remove from Home Screen", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

val sendToHomeLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Home, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF6EE7B7))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Send to Home Screen", color = Color(0xFF6EE7B7), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * This label is text only, with the ↺ glyph inside the string in place of an Icon, at 12 sp
 * against the 13 sp of most other labels.
 */
val resetHomePositionLabel: @Composable RowScope.() -> Unit = {
    Text("↺ Reset Home Position", color = Color(0xCCFFFFFF), fontSize = 12.sp, fontWeight = FontWeight.Medium)
}

val inspectCloseIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White) }
