/*
 * Display metadata for one signal: its unit, readable label and group name.
 */
package com.weldalia.monitor.signals

data class SignalInfo(
    val unit: String,
    val label: String,
    val group: String,
)
