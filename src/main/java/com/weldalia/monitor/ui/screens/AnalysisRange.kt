/*
 * Lists four named analysis ranges, one of them a custom choice.
 */
package com.weldalia.monitor.ui.screens

enum class AnalysisRange {
    RECENT,
    SHORT_TERM,
    LONG_TERM,
    CUSTOM
}
