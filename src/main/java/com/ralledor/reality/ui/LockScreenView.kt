/*
 * Displays the lock screen as a dark gradient overlay whose text is all passed in, with the
 * battery line tinted by the current world's rim colour unless the battery is low. A vertical drag
 * is summed locally and compared with a threshold when it ends.
 */
package com.ralledor.reality.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralledor.reality.graphics.NovaRenderer

/**
 * The lock screen over the 3D scene: time, date, battery and charging, and whether motion
 * parallax is on. A swipe up or the Unlock button calls onUnlock.
 */
@Composable
fun LockScreenView(
    renderer: NovaRenderer,
    timeText: String,
    dateText: String,
    batteryPct: Int,
    isCharging: Boolean,
    motionEnabled: Boolean,
    onUnlock: () -> Unit
) {
    // The rim colour's x, y and z become red, green and blue.
    val accent = renderer.currentWorld.rimColor.let { Color(it.x, it.y, it.z) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color(0x66000000), Color(0xEE000000))))
            .pointerInput(Unit) {
                // The net vertical drag in pixels for the current gesture, reset at each start;
                // upward is negative. Unlocking needs more than 150px net upward: moves of -80 and
                // -90 sum to -170 and unlock, but a 100px swipe does not, and neither does a swipe
                // up that comes back down. Consuming each change keeps parent handlers from also
                // seeing the drag.
                var dragged = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = { if (dragged < -150f) onUnlock() }
                ) { change, amount ->
                    change.consume()
                    dragged += amount
                }
            }
    ) {
        // SpaceBetween puts the clock block at the top and the unlock block at the bottom, inside
        // the top and bottom padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 120.dp, bottom = 64.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(timeText, color = Color.White, fontSize = 72.sp, fontWeight = FontWeight.Light)
                Text(dateText, color = Color(0xCCFFFFFF), fontSize = 18.sp)
                Spacer(Modifier.height(24.dp))
                // Red only when unplugged at 20% or less: 20% unplugged is red, while 20% charging
                // and 21% unplugged both use the accent.
                Text(
                    if (isCharging) "⚡ $batteryPct% · Charging" else "$batteryPct% Battery",
                    color = if (batteryPct <= 20 && !isCharging) Color(0xFFFF6B6B) else accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    if (motionEnabled) "Motion parallax on" else "Motion parallax off",
                    color = Color(0x99FFFFFF),
                    fontSize = 12.sp
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Swipe up to unlock", color = Color(0x99FFFFFF), fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                // The button is the tap alternative to swiping and calls onUnlock directly.
                Button(
                    onClick = onUnlock,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FFFFFF))
                ) { Text("Unlock", color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
