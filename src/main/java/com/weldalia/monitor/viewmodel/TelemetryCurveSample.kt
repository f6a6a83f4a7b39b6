/*
 * Holds one buffered telemetry sample index with its worldAxyMps2 reading, for stroke curve
 * rebuilding.
 */
package com.weldalia.monitor.viewmodel

data class TelemetryCurveSample(
    val sampleIndex: Long,
    val worldAxyMps2: Float
)
