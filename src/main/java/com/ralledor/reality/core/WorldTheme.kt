package com.ralledor.reality.core

import com.ralledor.reality.math.Vector3

/**
 * The 3D worlds. id is the skybox shader's uWorldType; the colours tint app objects, their rims
 * and the floor grid.
 */
enum class WorldTheme(val id: Int, val baseColor: Vector3, val rimColor: Vector3, val gridColor: Vector3) {
    SPATIAL_LUXURY(0, Vector3(0.10f, 0.15f, 0.30f), Vector3(0.00f, 0.95f, 1.00f), Vector3(0.00f, 0.80f, 1.00f)),
    CHAMPAGNE_GOLD(1, Vector3(0.25f, 0.18f, 0.08f), Vector3(1.00f, 0.85f, 0.40f), Vector3(1.00f, 0.75f, 0.30f)),
    AURORA_SANCTUARY(2, Vector3(0.05f, 0.20f, 0.18f), Vector3(0.40f, 1.00f, 0.70f), Vector3(0.30f, 0.90f, 0.60f)),
    CELESTIAL_COSMOS(3, Vector3(0.12f, 0.08f, 0.28f), Vector3(0.70f, 0.50f, 1.00f), Vector3(0.55f, 0.35f, 1.00f)),
    CYBERPUNK_NEO_TOKYO(4, Vector3(0.20f, 0.04f, 0.20f), Vector3(1.00f, 0.20f, 0.70f), Vector3(1.00f, 0.10f, 0.60f)),
    QUANTUM_NEBULA(5, Vector3(0.06f, 0.10f, 0.22f), Vector3(0.30f, 0.60f, 1.00f), Vector3(0.20f, 0.50f, 1.00f))
}
