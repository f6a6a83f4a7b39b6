/*
 * Holds a snapshot of the diagnostic log's counters and status flags.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertDiagLogState(
        val protocolVersion: Int,
        val flags: Int,
        val capacity: Int,
        val count: Int,
        val entrySize: Int,
        val overwrittenCount: Long,
        val newestSampleIndex: Long,
) {
    /**
     * True when bit 0 of flags is set; the other bits are ignored.
     */
    val dumpActive: Boolean
        get() = flags and 0x01 != 0
}
