/*
 * Draws a faint tinted icon inside a translucent, rounded white card with a thin border.
 */
package com.weldalia.monitor.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.weldalia.monitor.ui.theme.Primary

/**
 * The size parameter fixes the icon's outer box and iconSize is used as inner padding, so the
 * drawn glyph spans size minus twice iconSize; with the defaults that is 88 - 2×18 = 52 dp.
 */
@Composable
fun PageWatermarkIcon(
    icon: ImageVector,
    contentDescription: String,
    size: Dp = 88.dp,
    iconSize: Dp = 18.dp,
    modifier: Modifier = Modifier
) {
    // Adds 6 dp of top and end padding after the caller's own modifiers.
    Surface(
        modifier = modifier.padding(top = 6.dp, end = 6.dp),
        shape = RoundedCornerShape(28.dp),
        color = Color.White.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.10f))
    ) {
        // Size comes before padding, so the padding shrinks the glyph inside the fixed box instead
        // of enlarging it.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = Primary.copy(alpha = 0.14f),
            modifier = Modifier
                .size(size)
                .padding(iconSize)
        )
    }
}
