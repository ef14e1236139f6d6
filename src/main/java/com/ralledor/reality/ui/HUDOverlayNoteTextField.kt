/*
 * Decorates the note editor: it puts a faint hint behind the field while the shared editing text
 * is empty.
 */
package com.ralledor.reality.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class HUDOverlayNoteTextField(
    private val editingText: MutableState<String>,
) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // Placeholder shown while the note is empty
        if (editingText.value.isEmpty()) {
            Text(
                text = "Write note or reminder here...",
                color = Color(0x80FFFFFF),
                fontSize = 14.sp
            )
        }
        // The inner field is drawn in every case, after the hint, so it stays editable even when
        // the hint is showing.
        innerTextField()
    }
}
