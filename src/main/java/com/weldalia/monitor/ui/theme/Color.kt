/*
 * Holds the app's light-theme color constants and two score mappers that bucket a Float score by
 * descending thresholds, one into a palette color and one into a letter grade; Theme.kt builds its
 * Material color scheme from these constants.
 */
package com.weldalia.monitor.ui.theme

import androidx.compose.ui.graphics.Color

// ───────────────────────────────────────────────
// Color Palette — Light Theme
// ───────────────────────────────────────────────
val DarkBg = Color(0xFFF4EFE6)          // Warm off-white
val DarkSurface = Color(0xFFFFFCF7)      // Warm white
val DarkSurfaceLight = Color(0xFFE6DDD0) // Light beige
val DarkCard = Color(0xFFFBF7F0)         // Light card bg
val DarkCardBorder = Color(0xFFD8CCBE)   // Subtle border

val Primary = Color(0xFF0F766E)
/**
 * Alpha 0x22 makes this a faint translucent tint of Primary; AccentDim does the same for Accent.
 */
val PrimaryDim = Color(0x220F766E)
val Accent = Color(0xFF1D4ED8)
val AccentDim = Color(0x221D4ED8)

val Warning = Color(0xFFD97706)
val Danger = Color(0xFFDC2626)

val TextPrimary = Color(0xFF16202D)      // Dark navy
val TextDim = Color(0xFF475569)          // Secondary text
val TextMuted = Color(0xFF64748B)        // Muted text

val BiasLeft = Color(0xFFE11D48)
val BiasRight = Color(0xFF059669)
val BiasUp = Color(0xFF2563EB)
val BiasDown = Color(0xFFD97706)

/**
 * The first matching threshold from the top wins, so 92 gives Primary, 80 gives Accent, and 59.9
 * or NaN falls through to Danger.
 */
fun scoreColor(score: Float): Color {
    return when {
        score >= 90f -> Primary
        score >= 75f -> Accent
        score >= 60f -> Warning
        else -> Danger
    }
}

/**
 * Uses the same first-match scheme with finer steps; 87 yields A, 72 yields C+, and anything under
 * 60 or NaN yields D.
 */
fun scoreGrade(score: Float): String {
    return when {
        score >= 95f -> "S"
        score >= 90f -> "A+"
        score >= 85f -> "A"
        score >= 80f -> "B+"
        score >= 75f -> "B"
        score >= 70f -> "C+"
        score >= 60f -> "C"
        else -> "D"
    }
}
