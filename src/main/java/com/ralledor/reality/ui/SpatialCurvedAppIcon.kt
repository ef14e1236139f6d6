/*
 * Draws an app icon as stacked layers in one Box: a shadowed backing box, a clipped glass body
 * holding the app bitmap and a canvas sheen, and an optional cyan outline. The pressed and hovered
 * flags drive a spring-animated scale. The tilt values rotate the whole stack in 3D and also move
 * the sheen's centre. Hover or focus raises the layer shadow and adds the outline. The caller
 * passes tilt and interaction state on every recomposition; only the animated scale, the shape and
 * the brushes are held across recompositions.
 */
package com.ralledor.reality.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralledor.reality.objects.App3DObject

/**
 * Immersive Curved Surface Sandwich App Icon.
 * Reacts to interactive tilt values.
 */
@Composable
fun SpatialCurvedAppIcon(
    app: App3DObject,
    modifier: Modifier = Modifier,
    size: Dp = 58.dp,
    tiltY: Float = 0f,
    tiltX: Float = 0f,
    hovered: Boolean = false,
    pressed: Boolean = false,
    focused: Boolean = false
) {
    // Density is read so that cameraDistance, which graphicsLayer measures in pixels, grows with
    // screen density.
    val pixelDensity = LocalDensity.current.density

    // Pressed is checked before hovered, so when both are true the target is 0.90; the
    // medium-bouncy spring overshoots its target before settling.
    val scaleAnim by animateFloatAsState(
        targetValue = if (pressed) 0.90f else if (hovered) 1.12f else 1.0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "iconScale"
    )

    // The corner radius is 28% of the icon size, so the default 58dp gives about 16.24dp.
    val corner = size * 0.28f
    // Keyed on the corner, so the shape is rebuilt only when the size changes.
    val cornerShape = remember(corner) { RoundedCornerShape(corner) }

    // Layer 1: Unlit Glass Body — semi-transparent base
    val glassBrush = remember {
        // Remembered with no key because the colours are constant; it fades from faint white at
        // the top to faint black at the bottom.
        Brush.verticalGradient(listOf(
            Color(0x35FFFFFF),
            Color(0x12FFFFFF),
            Color(0x28000000)
        ))
    }

    // Layer 2: Rim-Light Ring — thin 1.2dp outline for edge definition
    val rimBrush = remember {
        // The end point is a fixed 200px, not the icon's size, so the gradient's reach is the same
        // in pixels at every icon size.
        Brush.linearGradient(
            colors = listOf(
                Color(0x80FFFFFF),
                Color(0x30FFFFFF),
                Color(0x1000E5FF),
                Color(0x40000000)
            ),
            start = Offset(0f, 0f),
            end = Offset(200f, 200f)
        )
    }

    // Layer 3: Specular Glint — large, soft radial sheen
    val glintColors = remember {
        listOf(
            Color(0x75FFFFFF),      // Bright white core
            Color(0x30FFFFFF),      // Mid-glow
            Color(0x08FFFFFF),      // Soft fade
            Color.Transparent      // Transparent edges
        )
    }

    // Micro-Tilt: rotate icon based on tilt values
    val targetRotX = (-tiltX * 14f).coerceIn(-18f, 18f)
    // Each tilt unit gives 14 degrees, clamped to ±18, so a tilt beyond about ±1.29 has no further
    // effect; for example, tiltY 0.5 gives 7 degrees. The X rotation uses the negated tiltX.
    val targetRotY = (tiltY * 14f).coerceIn(-18f, 18f)

    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                scaleX = scaleAnim
                scaleY = scaleAnim
                rotationX = targetRotX
                rotationY = targetRotY
                // At density 3 this gives a camera distance of 48.
                cameraDistance = 16f * pixelDensity
                shadowElevation = if (hovered || focused) 18f else 8f
            },
        contentAlignment = Alignment.Center
    ) {
        // 1. Optical Drop Shadow drawn behind the rounded shape
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(2.dp)
                .shadow(
                    elevation = if (pressed) 4.dp else 10.dp,
                    shape = cornerShape,
                    ambientColor = Color(0x60000000),
                    spotColor = Color(0x90000000)
                )
        )

        // 2. The Unlit Glass Sandwich
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(cornerShape)
                .background(glassBrush, cornerShape)
                .border(1.2.dp, rimBrush, cornerShape), // Rim-Light Ring
            contentAlignment = Alignment.TopStart
        ) {
            // Unlit Bitmap Nugget
            val bmp = app.cachedImageBitmap ?: (app.pureIcon ?: app.iconBitmap)?.asImageBitmap()
            // The bitmap is taken from cachedImageBitmap first, and otherwise converted from
            // pureIcon or iconBitmap, in that order.
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = app.label,
                    modifier = Modifier.fillMaxSize().clip(cornerShape)
                )
            } else {
                // With no bitmap, a translucent white fill stands in so the glass body is not
                // empty.
                Box(Modifier.fillMaxSize().background(Color(0x33FFFFFF)))
            }

            // 3. Tilt-reactive sheen and fixed top highlight
            Canvas(modifier = Modifier.fillMaxSize().clip(cornerShape)) {
                val w = this.size.width
                val h = this.size.height
                
                // Sheen pivot point follows the tilt values
                val pivotX = w * (0.32f + tiltY * 0.28f).coerceIn(0.12f, 0.88f)
                // The sheen centre starts at 32% of the width and 28% of the height, and moves 28%
                // per tilt unit before clamping. tiltY moves it horizontally and tiltX vertically;
                // for example, tiltY 0.5 puts it at 0.46 of the width.
                val pivotY = h * (0.28f + tiltX * 0.28f).coerceIn(0.10f, 0.86f)
                
                // A radius of 75% of the width lets the glow spill past the edges, where the
                // canvas clip cuts it to the rounded shape.
                val radius = w * 0.75f
                
                // Layer 1: Tilt-Reactive Radial Core Sheen
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = glintColors,
                        center = Offset(pivotX, pivotY),
                        radius = radius
                    ),
                    radius = radius,
                    center = Offset(pivotX, pivotY)
                )
                
                // Layer 2: Fixed overhead specular highlight
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x55FFFFFF), // Upper strong bounce
                            Color(0x10FFFFFF), // Fade out
                            Color.Transparent
                        ),
                        startY = 0f,
                        endY = h * 0.35f
                    )
                )
            }
        }

        // 4. Highlight border when hovered or focused
        if (hovered || focused) {
            // Drawn last, so the outline sits above the glass, the image and the sheen.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(
                        width = 2.dp,
                        color = Color(0xFF00E5FF),
                        shape = cornerShape
                    )
            )
        }
    }
}
