/*
 * Carries one raw stream packet's header values, an optional end device time, and its samples in
 * one flat ShortArray.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertRawStreamPacket(
    val protocolVersion: Int,
    val sampleCount: Int,
    val packetSequence: Int,
    val startSampleIndex: Long,
    val endDeviceTimeUs: Long? = null,
    val flattenedSamples: ShortArray,
)
