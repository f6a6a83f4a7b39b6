/*
 * Enumerates three actions: scanning, and starting or stopping a capture.
 */
package com.weldalia.monitor.ui.screens

enum class DataLabPermissionAction {
    SCAN,
    START_CAPTURE,
    STOP_CAPTURE
}
