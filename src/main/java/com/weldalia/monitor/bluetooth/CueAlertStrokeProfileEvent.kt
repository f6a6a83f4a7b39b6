/*
 * Carries one stroke profile chunk, defaulting to chunk 0 of 1, with its stroke's timing and
 * sequence fields.
 */
package com.weldalia.monitor.bluetooth

import com.weldalia.monitor.data.StrokeProfile

data class CueAlertStrokeProfileEvent(
    val protocolVersion: Int,
    val durationMs: Int,
    val sampleIndex: Long,
    val eventSequence: Long,
    val chunkIndex: Int = 0,
    val chunkCount: Int = 1,
    val totalSampleCount: Int = 0,
    val profile: StrokeProfile,
)
