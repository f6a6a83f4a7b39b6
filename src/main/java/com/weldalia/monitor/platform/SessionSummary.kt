/*
 * Carries a session's metadata with its predictions, labels and raw chunks reduced to counts, as
 * built by toSummary.
 */
package com.weldalia.monitor.platform

data class SessionSummary(
    val id: String,
    val source: String,
    val status: String,
    val deviceName: String,
    val sampleRateHz: Int,
    val totalSamples: Int,
    val durationMs: Int,
    val startedAt: String,
    val endedAt: String?,
    val notes: String,
    val predictionCount: Int,
    val labelCount: Int,
    val rawChunkCount: Int,
)
