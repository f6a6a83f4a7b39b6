/*
 * A single point in 3D space, held as three float coordinates.
 */
package com.weldalia.monitor.ui.screens

internal data class PosePoint3D(
    val x: Float,
    val y: Float,
    val z: Float
)
