/*
 * Holds the sample count and one float series per signal key.
 */
package com.weldalia.monitor.signals

data class DerivedSignalSet(
    val totalSamples: Int,
    val values: Map<String, FloatArray>,
)
