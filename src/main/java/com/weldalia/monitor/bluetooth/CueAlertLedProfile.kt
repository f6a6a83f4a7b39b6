/*
 * Pairs an LED effect with an RGB colour, period and duty percentage.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertLedProfile(
    val effect: CueAlertLedEffect,
    val red: Int,
    val green: Int,
    val blue: Int,
    val periodMs: Int,
    val dutyPercent: Int
)
