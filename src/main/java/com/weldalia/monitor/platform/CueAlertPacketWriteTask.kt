/*
 * Appends one raw stream packet's samples to the capture writer, then has the manager publish the
 * writer's statistics.
 */
package com.weldalia.monitor.platform

import com.weldalia.monitor.bluetooth.CueAlertRawStreamPacket

internal class CueAlertPacketWriteTask(
    private val writer: SessionCaptureWriter,
    private val packet: CueAlertRawStreamPacket,
    private val manager: CueAlertCollectorManager,
) {
    suspend fun run() {
        writer.appendPacket(
            startSample = packet.startSampleIndex.toInt(),
            flattenedSamples = packet.flattenedSamples,
            sampleCount = packet.sampleCount,
        )
        // Runs after the append so the published stats already count this packet's samples.
        manager.publishWriterStats(writer)
    }
}
