/*
 * Builds the activation screen from a device ID, a key field and two buttons. The device ID is
 * read once from LicenseManager and shown beside a Copy button that places it on the system
 * clipboard. The typed key and any error message live in local Compose state. Pressing Activate
 * asks LicenseManager to verify the key for this device, and only on success stores it and calls
 * onActivated. On failure an error line appears under the field, and it clears as soon as the key
 * is edited.
 */
package com.ralledor.reality.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralledor.reality.R
import com.ralledor.reality.core.LicenseManager

/**
 * This is the slot content for the Copy button; its RowScope receiver matches Button's content
 * parameter.
 */
val copyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Copy", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * The alpha 0x60 is 96/255, about 38% white, so the hint is fainter than typed text, which the
 * field draws in full white.
 */
val activationKeyPlaceholder: @Composable () -> Unit = {
    Text(
        "Paste your activation key here...",
        color = Color(0x60FFFFFF),
        fontSize = 13.sp,
    )
}

val activateButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Activate Now 🚀", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/**
 * The licence gate: this device's ID (Copy puts it on the clipboard) and a key field. A key that
 * LicenseManager.verifyActivationKey accepts is stored and onActivated runs; any other key leaves
 * the screen with a message.
 */
@Composable
fun NovaActivationScreen(onActivated: () -> Unit) {
    // The context is needed both for the LicenseManager calls and for looking up the clipboard
    // system service.
    val context = LocalContext.current
    // remember keeps the ID while this screen stays in composition, so getDeviceId is not called
    // again on each recomposition caused by typing.
    val deviceId = remember { LicenseManager.getDeviceId(context) }
    var key by remember { mutableStateOf("") }
    // Null means there is no error; a non-null string is shown in red under the key field.
    var message by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0B1020), Color(0xFF1B1040))))
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.tagline), color = Color(0xFF00E5FF), fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))
        Text("Device ID", color = Color(0x99FFFFFF), fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // testTag lets UI tests find this text under the name deviceId.
            Text(deviceId, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("deviceId"))
            Spacer(Modifier.width(12.dp))
            Button(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId))
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00E5FF)),
                content = copyButtonLabel
            )
        }
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = key,
            onValueChange = { key = it; message = null },
            placeholder = activationKeyPlaceholder,
            textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
            modifier = Modifier.fillMaxWidth().testTag("activationKey")
        )
        // let runs only when message is non-null, so the spacer and the error text take no space
        // until an attempt fails.
        message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                if (LicenseManager.verifyActivationKey(context, key)) {
                    // Saving comes before onActivated, so the key is already stored when the
                    // caller reacts, and a rejected key is never saved.
                    LicenseManager.setLicenseKey(context, key)
                    onActivated()
                } else {
                    // This message stays on screen until the next edit to the field resets message
                    // to null.
                    message = "This activation key is not valid for this device."
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD54F)),
            modifier = Modifier.fillMaxWidth(),
            content = activateButtonLabel
        )
    }
}
