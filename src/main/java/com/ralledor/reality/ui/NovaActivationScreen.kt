package com.ralledor.reality.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val activationLambda1: @Composable RowScope.() -> Unit = {
    Text("Copy", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Alpha byte 0x60 is 96 of 255, about 38% opaque white, which keeps the placeholder hint well
 * below typed text.
 */
val activationLambda2: @Composable () -> Unit = {
    Text(
        "Paste your activation key here...",
        color = Color(0x60FFFFFF),
        fontSize = 13.sp,
    )
}

val activationLambda3: @Composable RowScope.() -> Unit = {
    Text("Activate Now 🚀", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
