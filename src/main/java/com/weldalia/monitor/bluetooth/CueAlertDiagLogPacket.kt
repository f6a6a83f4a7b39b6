/*
 * Pairs a list of diagnostic log entries with the header values that accompany them.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertDiagLogPacket(
        val protocolVersion: Int,
        val entryCount: Int,
        val packetSequence: Int,
        val totalCount: Int,
        val entries: List<CueAlertDiagLogEntry>,
)
