/*
 * The settings pages: the overview plus one page for each settings topic.
 */
package com.weldalia.monitor.ui.screens

internal enum class SettingsPage {
    OVERVIEW,
    LANGUAGE,
    DEVICE,
    OPERATING_MODE,
    DETECTION,
    HAPTIC,
    FIRMWARE
}
