/*
 * Holds one snapshot of device telemetry as an immutable value: power, IMU and orientation
 * readings, the last cue result, and a status bitmask. Every property defaults to zero or CENTER,
 * so a default instance stands for "no data yet". The bitmask in flags is read through computed
 * properties that recompute on each access.
 */
package com.weldalia.monitor.bluetooth

import com.weldalia.monitor.data.BiasDirection

data class CueAlertTelemetry(
    val protocolVersion: Int = 0,
    val flags: Int = 0,
    val batteryMv: Int = 0,
    val vbusMv: Int = 0,
    val batteryPercent: Int = 0,
    val sampleRateHz: Int = 0,
    val sampleIndex: Long = 0L,
    val imuErrors: Int = 0,
    val accelXG: Float = 0f,
    val accelYG: Float = 0f,
    val accelZG: Float = 0f,
    val gyroXDps: Float = 0f,
    val gyroYDps: Float = 0f,
    val gyroZDps: Float = 0f,
    val temperatureC: Float = 0f,
    val worldAx: Float = 0f,
    val worldAy: Float = 0f,
    val worldAz: Float = 0f,
    val worldAxy: Float = 0f,
    val accelTrust: Float = 0f,
    val lateralScore: Float = 0f,
    val peakAxy: Float = 0f,
    val rollDeg: Float = 0f,
    val pitchDeg: Float = 0f,
    val yawDeg: Float = 0f,
    val lastDirection: BiasDirection = BiasDirection.CENTER,
    val lastScore: Float = 0f,
    val lastPeakAcceleration: Float = 0f,
    val lastDurationMs: Int = 0,
    val sequence: Int = 0,
    val receivedAtMillis: Long = 0L
) {
    /**
     * Each getter tests one bit, because infix and binds tighter than !=; for example, flags 0x0A
     * gives charging and lowBattery true and all others false.
     */
    val usbPresent: Boolean get() = flags and 0x01 != 0
    val charging: Boolean get() = flags and 0x02 != 0
    val chargeDone: Boolean get() = flags and 0x04 != 0
    val lowBattery: Boolean get() = flags and 0x08 != 0
    val criticalBattery: Boolean get() = flags and 0x10 != 0
    val imuReady: Boolean get() = flags and 0x20 != 0
    val hapticReady: Boolean get() = flags and 0x40 != 0
    /**
     * Bits above 0x80 are kept in flags but no getter reads them.
     */
    val sampleValid: Boolean get() = flags and 0x80 != 0
}
