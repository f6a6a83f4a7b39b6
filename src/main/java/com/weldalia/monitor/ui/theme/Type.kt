package com.weldalia.monitor.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3's default type scale; the components set their own sizes where they differ.
 */
val typography = Typography()
