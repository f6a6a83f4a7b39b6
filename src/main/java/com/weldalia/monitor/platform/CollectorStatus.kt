/*
 * An immutable snapshot of collector progress: free-form phase and mode, optional session and
 * device details, sample counters and the last error.
 */
package com.weldalia.monitor.platform

/**
 * Defaults describe an idle collector with no session and zero counts.
 */
data class CollectorStatus(
    val phase: String = "idle",
    val mode: String = "idle",
    val sessionId: String? = null,
    val deviceName: String? = null,
    val deviceAddress: String? = null,
    val startedAt: String? = null,
    val sampleRateHz: Int = 200,
    val packetsReceived: Int = 0,
    val machineEvents: Int = 0,
    val collectedSamples: Int = 0,
    val droppedSamples: Int = 0,
    val rawStreamEnabled: Boolean = false,
    val lastError: String? = null
)
