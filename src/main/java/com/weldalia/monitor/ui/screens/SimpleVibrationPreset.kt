/*
 * A fixed set of named vibration presets, one of which is silent.
 */
package com.weldalia.monitor.ui.screens

internal enum class SimpleVibrationPreset {
    RECOMMENDED,
    GENTLE,
    STRONG,
    DISTINCT,
    SILENT
}
