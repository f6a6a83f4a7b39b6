/*
 * The title, icon description and vector icon for one tab bar entry.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabBarItem(
    val title: String,
    val iconDescription: String,
    val icon: ImageVector
)
