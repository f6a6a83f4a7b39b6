/*
 * Holds one session's waveform over a sample range, keyed by signal name.
 */
package com.weldalia.monitor.platform

data class WaveformSlice(
    val sessionId: String,
    val startSample: Int,
    val endSample: Int,
    val buckets: Int,
    val signals: Map<String, SignalWaveform>
)
