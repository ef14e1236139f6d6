package com.ralledor.reality.widgets

import com.ralledor.reality.math.Vector3

class WeatherPlanetWidget {
    val position = Vector3(-1.8f, 2.2f, -3.8f) // Float over above planet on the left
    var rotationY = 0f
    var condition = "CLEAR"
    var temperature = "24°C"

    fun update(dt: Float) {
        // 0.3 per frame at 60 fps, scaled by dt: 18 per second.
        rotationY += dt * 0.3f * 60f
    }
}
