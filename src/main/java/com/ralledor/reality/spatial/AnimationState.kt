/*
 * Lists four animation states; no behavior is attached here.
 */
package com.ralledor.reality.spatial

enum class AnimationState {
    IDLE,
    GENESIS,
    WARP_LAUNCH,
    INSPECTING
}
