/*
 * Keeps a battery reading and a charging flag up to date from ACTION_BATTERY_CHANGED broadcasts,
 * and holds the animation state for a spinning, pulsing reactor. The receiver is registered in
 * init, so the owner must call unregister with a context when done. Until the first broadcast
 * reaches the receiver, batteryPct stays 100 and isCharging stays false. Each frame, update
 * advances rotation and pulse, and getActiveColor picks a tint from batteryPct.
 */
package com.ralledor.reality.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.ralledor.reality.math.Vector3
import kotlin.math.sin

class BatteryReactorWidget(context: Context) {
    val position = Vector3(1.8f, 2.2f, -3.8f) // Float over above planet on the right
    var rotationY = 0f
    var pulse = 0f
    var batteryPct = 100
        private set
    var isCharging = false
        private set

    // Colors for the reactor
    val coreColor = Vector3(0.0f, 0.95f, 1.0f) // Default cyan charging
    val warningColor = Vector3(1.0f, 0.1f, 0.2f) // Red depletion

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1

            // A missing level (-1) or a scale of 0 keeps the previous percentage. Integer division
            // rounds down, so level 1 of scale 3 gives 33.
            if (level >= 0 && scale > 0) {
                batteryPct = (level * 100 / scale)
            }
            // A missing status (-1) counts as not charging. A full battery counts as charging.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                         status == BatteryManager.BATTERY_STATUS_FULL
        }
    }

    init {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Use safe receiver registration with appropriate flags
        try {
            // From API 33 the receiver is registered with an explicit export flag.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Broadcast receiver flags for dynamic receivers
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        } catch (_: Exception) {
            // If the first registration throws, this retries once without flags. If that also
            // fails, the widget silently keeps its defaults.
            try {
                context.registerReceiver(receiver, filter)
            } catch (_: Exception) {
            }
        }
    }

    fun unregister(context: Context) {
        try {
            // Failures are swallowed, so a second call, or a call after a failed registration,
            // does nothing.
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }

    fun update(dt: Float, timeSec: Float) {
        // Adds 48 units per second of dt without wrapping; for example, dt = 1/60 adds 0.8.
        rotationY += dt * 0.8f * 60f
        // Maps sine into 0..1, repeating about every 1.57 seconds.
        pulse = (sin(timeSec * 4.0).toFloat() * 0.5f + 0.5f)
    }

    fun getActiveColor(): Vector3 {
        // The ranges are 51 and above for cyan, 21–50 for amber, and 20 or less for red. A reading
        // of exactly 50 is amber, and exactly 20 is red.
        return if (batteryPct > 50) {
            Vector3(0.0f, 0.95f, 1.0f) // Cyan
        } else if (batteryPct > 20) {
            Vector3(1.0f, 0.75f, 0.1f) // Amber yellow
        } else {
            Vector3(1.0f, 0.15f, 0.25f) // Red warning
        }
    }
}
