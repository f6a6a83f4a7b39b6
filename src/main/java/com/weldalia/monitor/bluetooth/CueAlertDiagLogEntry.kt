/*
 * Holds one diagnostic log record as immutable values, with one flag bit exposed as a Boolean.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertDiagLogEntry(
        val sampleIndex: Long,
        val inferenceUs: Int,
        val biasRuntimeUs: Int,
        val presenceScore: Float,
        val worldAxy: Float,
        val accelTrust: Float,
        val localStart: Int,
        val localEnd: Int,
        val queueDepth: Int,
        val modelDropCount: Int,
        val imuErrors: Int,
        val peakAxy: Float,
        val biasScore: Float,
        val recoveryCount: Int,
        val rejectReason: Int,
        val eventLabel: Int,
        val flags: Int,
) {
    /**
     * Reads bit 0 only: flags 0x03 gives true and flags 0x02 gives false.
     */
    val eventAccepted: Boolean
        get() = flags and 0x01 != 0
}
