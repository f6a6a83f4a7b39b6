/*
 * OTA progress: state, last error, sizes and both CRC32 values, all defaulting to zero.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertOtaStatus(
    val protocolVersion: Int = 0,
    val state: Int = 0,
    val lastError: Int = 0,
    val totalSize: Long = 0,
    val receivedSize: Long = 0,
    val expectedCrc32: Long = 0,
    val computedCrc32: Long = 0
)
