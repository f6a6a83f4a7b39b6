/*
 * Immutable snapshot of the band's link and device details; every field has a default, so
 * BandState() describes a disconnected, idle band.
 */
package com.weldalia.monitor.data

/**
 * phase is stored apart from isConnected and isScanning, so each update has to set them together.
 */
data class BandState(
    val phase: BandConnectionPhase = BandConnectionPhase.DISCONNECTED,
    val isConnected: Boolean = false,
    val isScanning: Boolean = false,
    val deviceName: String = "CueAlert Band",
    val deviceAddress: String = "",
    val batteryLevel: Int = 0,
    val firmwareVersion: String = "--",
    val signalStrength: Int? = null,
    val protocolVersion: Int = 0,
    val hardwareModel: String = "--",
    val mtu: Int = 23,
    val lastError: String? = null
)
