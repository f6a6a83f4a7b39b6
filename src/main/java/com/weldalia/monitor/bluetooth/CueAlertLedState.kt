/*
 * Protocol version, manual flag and RGB colour; channels default to 180.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertLedState(
    val protocolVersion: Int = 1,
    val manualEnabled: Boolean = false,
    val red: Int = 180,
    val green: Int = 180,
    val blue: Int = 180
)
