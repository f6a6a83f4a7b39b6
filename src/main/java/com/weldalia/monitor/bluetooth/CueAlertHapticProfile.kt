/*
 * Describes a haptic pulse pattern; the start and end levels default to 100 percent.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertHapticProfile(
        val pulseCount: Int,
        val amplitude: Int,
        val onMs: Int,
        val offMs: Int,
        val startLevelPercent: Int = 100,
        val endLevelPercent: Int = 100,
)
