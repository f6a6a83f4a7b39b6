/*
 * A projected point's 2D offset, kept with the depth used for ordering.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.ui.geometry.Offset

internal data class PoseProjection(
    val offset: Offset,
    val depth: Float
)
