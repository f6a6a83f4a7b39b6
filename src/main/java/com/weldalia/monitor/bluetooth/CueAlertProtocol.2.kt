package com.weldalia.monitor.bluetooth

import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection

/**
 * OTA readiness thresholds are exclusive: the battery must exceed these percentages, not just
 * reach them.
 */
const val cueAlertOtaBatteryOnlyMinPercent = 50
const val cueAlertOtaUsbMinBatteryPercent = 20

/**
 * Readings are clamped to 0..100 first, so 130 counts as 100. With USB, 21% passes and 20% fails;
 * without USB, at least 51% is needed.
 */
fun isCueAlertOtaPowerReady(telemetry: CueAlertTelemetry): Boolean {
    val batteryPercent = telemetry.batteryPercent.coerceIn(0, 100)
    return (telemetry.usbPresent && batteryPercent > cueAlertOtaUsbMinBatteryPercent) ||
        batteryPercent > cueAlertOtaBatteryOnlyMinPercent
}

/**
 * Only LEFT and RIGHT produce a sided bias class; every other direction maps to STRAIGHT.
 */
internal fun coarseBiasClassFromDirection(direction: BiasDirection): BiasClass {
    return when (direction) {
        BiasDirection.LEFT -> BiasClass.SLIGHT_LEFT
        BiasDirection.RIGHT -> BiasClass.SLIGHT_RIGHT
        else -> BiasClass.STRAIGHT
    }
}

// Maps known legacy threshold presets to their current equivalents; other values pass through unchanged.
internal fun migrateLegacyBiasThresholdTriplet(
    threshold1Milli: Int,
    threshold2Milli: Int,
    threshold3Milli: Int,
): Triple<Int, Int, Int> {
    // A preset migrates only when all three values match exactly; a partial match passes through
    // unchanged.
    return when {
        threshold1Milli == 170 && threshold2Milli == 220 && threshold3Milli == 600 -> {
            Triple(357, 701, 960)
        }
        threshold1Milli == 150 && threshold2Milli == 200 && threshold3Milli == 540 -> {
            Triple(287, 660, 936)
        }
        threshold1Milli == 134 && threshold2Milli == 177 && threshold3Milli == 493 -> {
            Triple(214, 616, 898)
        }
        threshold1Milli == 120 && threshold2Milli == 160 && threshold3Milli == 440 -> {
            Triple(158, 553, 866)
        }
        threshold1Milli == 105 && threshold2Milli == 145 && threshold3Milli == 390 -> {
            Triple(101, 482, 824)
        }
        else -> {
            Triple(threshold1Milli, threshold2Milli, threshold3Milli)
        }
    }
}

fun defaultHapticProfiles(): Map<CueAlertHapticSlot, CueAlertHapticProfile> {
    return mapOf(
        CueAlertHapticSlot.NONE to CueAlertHapticProfile(1, 255, 80, 0, 100, 100),
        CueAlertHapticSlot.LEFT to CueAlertHapticProfile(2, 255, 140, 90, 100, 100),
        CueAlertHapticSlot.RIGHT to CueAlertHapticProfile(3, 255, 140, 90, 100, 100),
    )
}

fun defaultLedProfiles(): Map<CueAlertLedRole, CueAlertLedProfile> {
    return mapOf(
        CueAlertLedRole.NORMAL to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            redPct = 0,
            greenPct = 0,
            bluePct = 0,
            periodMs = 1200,
            dutyPct = 100,
        ),
        CueAlertLedRole.LOW_BATTERY to CueAlertLedProfile(
            effect = CueAlertLedEffect.BLINK,
            redPct = 56,
            greenPct = 0,
            bluePct = 0,
            periodMs = 1200,
            dutyPct = 18,
        ),
        CueAlertLedRole.CHARGING to CueAlertLedProfile(
            effect = CueAlertLedEffect.BREATHE,
            redPct = 0,
            greenPct = 32,
            bluePct = 80,
            periodMs = 1800,
            dutyPct = 45,
        ),
        CueAlertLedRole.CHARGED to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            redPct = 0,
            greenPct = 28,
            bluePct = 8,
            periodMs = 1200,
            dutyPct = 100,
        ),
        CueAlertLedRole.LEFT_BIAS to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            redPct = 88,
            greenPct = 18,
            bluePct = 0,
            periodMs = 1000,
            dutyPct = 100,
        ),
        CueAlertLedRole.RIGHT_BIAS to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            redPct = 0,
            greenPct = 36,
            bluePct = 88,
            periodMs = 1000,
            dutyPct = 100,
        ),
        CueAlertLedRole.NO_BIAS to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            redPct = 0,
            greenPct = 48,
            bluePct = 12,
            periodMs = 1000,
            dutyPct = 100,
        ),
    )
}

fun defaultBiasConfig(): CueAlertBiasConfig {
    return CueAlertBiasConfig()
}

// Non-positive values fall back; positive values are clamped to 50..1000.
fun sanitizeModelThresholdMilli(value: Int, fallback: Int): Int {
    // Examples: value 30 gives 50, and value 1500 gives 1000. Value 0 with fallback 2000 gives
    // 1000, and a non-positive fallback gives 0.
    return if (value <= 0) {
        if (fallback <= 0) 0 else fallback.coerceIn(50, 1000)
    } else {
        if (value <= 0) 0 else value.coerceIn(50, 1000)
    }
}

/**
 * Zero is non-positive, so as a fallback it stays 0 rather than being clamped up to 50.
 */
fun defaultBiasModelThresholdMilli(): Int = 0

/**
 * 525 lies inside 50..1000, so sanitizing leaves it unchanged.
 */
fun defaultStrokeModelThresholdMilli(): Int = 525
