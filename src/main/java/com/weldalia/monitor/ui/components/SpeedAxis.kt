package com.weldalia.monitor.ui.components

/**
 * Value range, step and tick positions for one speed axis.
 */
private data class SpeedAxis(
    val min: Float,
    val max: Float,
    val step: Float,
    val ticks: List<Float>
)
