/*
 * Draws the inner content of a home-toggle button, with icon, label and tint all chosen from one
 * shared isOnHome state. True shows a close icon, the text "Remove from Home" and a light red
 * tint; false shows a home icon, the text "Add to Home" and cyan.
 */
package com.ralledor.reality.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FolderModalButtonContent(
    private val isOnHome: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading isOnHome.value here makes this content recompose when the state changes, so icon
        // and text switch together.
        Icon(
            imageVector = if (isOnHome.value) Icons.Default.Close else Icons.Default.Home,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (isOnHome.value) Color(0xFFFCA5A5) else Color(0xFF00E5FF)
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The text colour uses the same condition and values as the icon tint, so both parts
        // always match.
        Text(
            text = if (isOnHome.value) "Remove from Home" else "Add to Home",
            color = if (isOnHome.value) Color(0xFFFCA5A5) else Color(0xFF00E5FF),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
