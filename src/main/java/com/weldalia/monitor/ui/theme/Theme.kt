/*
 * Wraps content in MaterialTheme with one fixed light color scheme built from the palette. Outside
 * the editor preview, it also paints the status and navigation bars with the app background color
 * and switches their icons to the dark variant.
 */
package com.weldalia.monitor.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * This is the only scheme: WeldaLiaTheme never checks the system dark-mode setting, so the light
 * palette applies in every mode.
 */
private val WeldaLiaLightColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = DarkSurface,
    secondary = Accent,
    onSecondary = DarkSurface,
    tertiary = Warning,
    background = DarkBg,
    onBackground = TextPrimary,
    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = DarkSurfaceLight,
    onSurfaceVariant = TextDim,
    error = Danger,
    onError = TextPrimary,
    outline = DarkCardBorder
)

@Composable
fun WeldaLiaTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Previews run without a real Activity window, so all window changes are skipped in edit mode.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colors and icon modes are
        // applied again on every recomposition.
        SideEffect {
            // Requires the view's context to be an Activity; any other context type makes this
            // cast throw.
            val window = (view.context as Activity).window
            // 狀態列背景與 App 背景色一致
            window.statusBarColor = DarkBg.toArgb()
            window.navigationBarColor = DarkBg.toArgb()
            // 淺色背景 → 啟用深色圖示（亮色模式）
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = true
                isAppearanceLightNavigationBars = true
            }
        }
    }
    MaterialTheme(
        colorScheme = WeldaLiaLightColorScheme,
        typography = typography,
        content = content
    )
}
