/*
 * Decorates a search field's inner content with a hint text shown only while the shared query
 * state is empty.
 */
package com.ralledor.reality.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class SearchPlaceholderSlot(private val searchOther: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (searchOther.value.isEmpty()) {
                                Text(
                                    text = "Filter app list...",
                                    color = Color(0x60FFFFFF),
                                    fontSize = 13.sp
                                )
                            }
        // The hint is emitted first, so the field's own content composes after it in the same
        // slot.
        inner()
    }
}
