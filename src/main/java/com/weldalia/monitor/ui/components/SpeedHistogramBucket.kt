package com.weldalia.monitor.ui.components

/**
 * One histogram bar: its display label and its count.
 */
private data class SpeedHistogramBucket(
    val label: String,
    val count: Int
)
