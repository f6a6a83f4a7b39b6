/*
 * A polygon given by its 3D corner points, with fill and stroke colours.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.ui.graphics.Color

internal data class PoseFace(
    val points: List<PosePoint3D>,
    val fill: Color,
    val stroke: Color
)
