/*
 * Draws the launcher's modal overlays on one shared dim-and-panel frame: the per-app inspect
 * sheet, the dialog that starts a folder from two apps, and the open-folder view, plus a name
 * field that both folder dialogs use. Each overlay reads from AppManager and writes changes back
 * through it, calling notifyAppsChanged after edits to home placement or group contents.
 * Launching, grouping, folder creation and closing all go out through callback parameters, so an
 * overlay goes away only when its caller stops composing it.
 */
package com.ralledor.reality.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralledor.reality.core.AppManager
import com.ralledor.reality.objects.App3DObject
import com.ralledor.reality.objects.AppGroup

/** A dimmed full-screen layer with a glass panel; tapping the dim area calls onDismiss. */
@Composable
private fun HudModal(onDismiss: () -> Unit, alignment: Alignment = Alignment.Center, content: @Composable () -> Unit) {
    // The full-screen clickable has no ripple, and any tap the panel does not consume reaches it
    // and dismisses the overlay.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(interactionSource = null, indication = null, onClick = onDismiss)) {
        // Modifier order matters here: the first padding is an outer margin that the background
        // does not cover, the empty clickable swallows taps on the panel so they never fall
        // through to the dismiss handler, and the last padding insets the content inside the
        // rounded background.
        Column(
            modifier = Modifier
                .align(alignment)
                .padding(16.dp)
                .fillMaxWidth()
                .background(Color(0xF0101828), RoundedCornerShape(24.dp))
                .clickable(interactionSource = null, indication = null) {}
                .padding(18.dp)
        ) { content() }
    }
}

/**
 * The text takes all the width the close button leaves through weight(1f), and the caller supplies
 * the close icon's content.
 */
@Composable
private fun ModalTitle(text: String, close: @Composable () -> Unit, onClose: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        IconButton(onClick = onClose, content = close)
    }
}

/**
 * The data is a package URI for pkg, which the app-details screen and ACTION_DELETE both expect;
 * FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
 */
private fun packageIntent(action: String, pkg: String) =
    Intent(action, Uri.fromParts("package", pkg, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/** The sheet a long press opens: launch, group, app info, uninstall, dock and home toggles. */
@Composable
internal fun AppInspectSheet(
    context: Context,
    appManager: AppManager,
    app: App3DObject,
    onLaunch: (App3DObject) -> Unit,
    onGroup: (App3DObject) -> Unit,
    onResetPosition: (App3DObject) -> Unit,
    onClose: () -> Unit
) {
    // The value itself is unused; reading it during composition subscribes this sheet to it if it
    // is Compose state, so the dock and home checks below are evaluated again after
    // notifyAppsChanged.
    appManager.appsVersion
    val changed = { appManager.notifyAppsChanged() }
    HudModal(onClose, Alignment.BottomCenter) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SpatialCurvedAppIcon(app = app)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(app.label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(app.packageName, color = Color(0x88FFFFFF), fontSize = 11.sp)
            }
            IconButton(onClick = onClose, content = inspectCloseIcon)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 10.dp)) {
            // Open launches the app and closes the sheet, while Group leaves the sheet open and
            // hands the next step to onGroup.
            Button(onClick = { onLaunch(app); onClose() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00E5FF)), content = openAppLabel)
            Button(onClick = { onGroup(app) }, colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FFFFFF)), content = groupAppLabel)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons open system screens for this package by URI, and the sheet stays open
            // behind them.
            TextButton(onClick = { context.startActivity(packageIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.packageName)) }, content = appInfoLabel)
            TextButton(onClick = { context.startActivity(packageIntent(Intent.ACTION_DELETE, app.packageName)) }, content = uninstallLabel)
        }
        if (appManager.isAppInDock(app)) {
            TextButton(onClick = { appManager.removeAppFromDock(app) }, content = removeFromDockLabel)
        }
        // Exactly one home action is shown: remove when the app is already on home, otherwise send
        // it there, and both notify listeners afterwards.
        if (appManager.isAppOnHome(app)) {
            TextButton(onClick = { appManager.removeAppFromHome(app); changed() }, content = removeFromHomeLabel)
        } else {
            TextButton(onClick = { appManager.addAppToHome(app); changed() }, content = sendToHomeLabel)
        }
        TextButton(onClick = { onResetPosition(app) }, content = resetHomePositionLabel)
    }
}

/** Names a new folder for app and picks its second app; a candidate's row creates it at once. */
@Composable
internal fun CreateGroupDialog(
    appManager: AppManager,
    app: App3DObject,
    onCreated: (AppGroup) -> Unit,
    onClose: () -> Unit
) {
    val groupName = remember { mutableStateOf("") }
    // Every app except this one, matched by package name, so an app can never be grouped with
    // itself. The list is remembered per app, so it is rebuilt only when a different app is shown.
    // Example: with Mail, Maps and Notes installed and app set to Mail, the rows are Maps and
    // Notes.
    val candidates: List<Any?> = remember(app) { appManager.allApps.filter { it.packageName != app.packageName } }
    val create: (String, App3DObject) -> Unit = { name, other -> onCreated(appManager.createGroup(name, app, other)) }
    val itemKey = CreateGroupDialogItemKey({ (it as App3DObject).packageName }, candidates)
    HudModal(onClose) {
        ModalTitle("Group ${app.label} with…", groupDialogCloseIcon, onClose)
        NameField(groupName, "Folder name", "groupName")
        LazyColumn(
            modifier = Modifier.heightIn(max = 320.dp).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Row keys come from itemKey, which reads each candidate's package name; the !! makes
            // a null key throw. All rows share one content type.
            items(
                count = candidates.size,
                key = { itemKey(it)!! },
                contentType = CreateGroupDialogContentType({ "app" }, candidates)
            ) { index ->
                CreateGroupDialogItemContent(candidates, { other, _ -> CreateGroupAction(create, other, groupName)() }, groupName)(this, index)
            }
        }
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onClose, content = cancelGroupLabel)
            // Create pairs the app with the first candidate, so with the candidates Maps and Notes
            // it groups with Maps. When there are no other apps, chosen is null and the button is
            // disabled.
            val chosen = candidates.firstOrNull() as? App3DObject
            Button(
                onClick = { chosen?.let { CreateGroupAction(create, it, groupName)() } },
                enabled = chosen != null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD54F)),
                content = createGroupLabel
            )
        }
    }
}

/** An open folder: its apps, rename, delete, and putting it on the home screen. */
@Composable
internal fun FolderModal(
    appManager: AppManager,
    group: AppGroup,
    onLaunch: (App3DObject) -> Unit,
    onClose: () -> Unit
) {
    appManager.appsVersion
    var renaming by remember { mutableStateOf(false) }
    // Draft text for the rename editor, loaded again from group.name each time renaming starts.
    val newName = remember { mutableStateOf(group.name) }
    // A local copy of the folder's home flag, so the toggle label can change at once; keying it on
    // group means a different folder starts from its own flag.
    val isOnHome = remember(group) { mutableStateOf(group.isFolderOnHome) }
    val changed = { appManager.notifyAppsChanged() }
    HudModal(onClose) {
        if (renaming) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { NameField(newName, "Folder name", "folderName") }
                // Commits the draft, leaves editing and notifies listeners. Cancel simply leaves
                // editing, and the stale draft is discarded because the rename button reloads it.
                IconButton(onClick = { appManager.renameGroup(group, newName.value); renaming = false; changed() }, content = renameDoneIcon)
                IconButton(onClick = { renaming = false }, content = cancelRenameIcon)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(group.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { newName.value = group.name; renaming = true }, content = renameFolderIcon)
                IconButton(onClick = onClose, content = folderCloseIcon)
            }
        }
        for (app in group.apps) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable { onLaunch(app) }.padding(vertical = 6.dp)
            ) {
                SpatialCurvedAppIcon(app = app, size = 40.dp)
                Spacer(Modifier.width(12.dp))
                Text(app.label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Removing the last app leaves the folder empty, so the modal closes right away; a
                // folder holding only Mail closes when Mail is removed.
                TextButton(onClick = {
                    appManager.removeAppFromGroup(group, app.packageName)
                    changed()
                    if (group.apps.isEmpty()) onClose()
                }) { Text("Remove", color = Color(0xFFFCA5A5), fontSize = 12.sp) }
            }
        }
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            // The local flag is flipped first and that new value is written to the manager, so the
            // manager and the button label agree.
            TextButton(onClick = {
                isOnHome.value = !isOnHome.value
                appManager.setGroupOnHome(group, isOnHome.value)
                changed()
            }) { FolderModalButtonContent(isOnHome)(this) }
            TextButton(onClick = { appManager.deleteGroup(group); changed(); onClose() }, content = deleteFolderLabel)
        }
    }
}

/**
 * A single-line field bound directly to the given state. The hint is drawn only while the text is
 * empty, and inner() is always composed so that the cursor and typed text still show. The tag lets
 * tests find the field, as "groupName" or "folderName".
 */
@Composable
private fun NameField(state: MutableState<String>, hint: String, tag: String) {
    BasicTextField(
        value = state.value,
        onValueChange = { state.value = it },
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
        cursorBrush = SolidColor(Color(0xFF00E5FF)),
        modifier = Modifier.fillMaxWidth().background(Color(0x22FFFFFF), RoundedCornerShape(12.dp)).padding(12.dp).testTag(tag),
        decorationBox = { inner ->
            if (state.value.isEmpty()) Text(hint, color = Color(0x60FFFFFF), fontSize = 15.sp)
            inner()
        }
    )
}
