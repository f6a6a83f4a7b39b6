/*
 * Scan status; the defaults mean not scanning, with no error recorded.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertDeviceScanState(
    val isScanning: Boolean = false,
    val lastError: String? = null,
)
