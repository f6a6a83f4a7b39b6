/*
 * Holds two float lists, one of minimum and one of maximum values.
 */
package com.weldalia.monitor.platform

data class SignalWaveform(
    val min: List<Float>,
    val max: List<Float>,
)
