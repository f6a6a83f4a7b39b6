/*
 * One overview entry, with a title and two text lines, tied to a settings page.
 */
package com.weldalia.monitor.ui.screens

internal data class SettingsOverviewItem(
    val page: SettingsPage,
    val title: String,
    val primaryText: String,
    val secondaryText: String
)
