/*
 * Immutable snapshot of collector control values; deviceTimeUs stays null unless provided.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertCollectorControlState(
    val protocolVersion: Int,
    val streamEnabled: Boolean,
    val sampleRateHz: Int,
    val sampleIndex: Long,
    val deviceTimeUs: Long? = null,
)
