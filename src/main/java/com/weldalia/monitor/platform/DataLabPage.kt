package com.weldalia.monitor.platform

/**
 * Top-level pages within the CueAlert lab surface.
 */
enum class DataLabPage {
    COLLECT,
    SESSIONS,
    REVIEW,
}
