/*
 * Holds the app update screen state; copy() makes each change. The defaults mean idle, with no
 * release known and no error.
 */
package com.weldalia.monitor.product

data class CueAlertAppUpdateState(
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val currentVersion: String = "--",
    val currentVersionCode: Int = 0,
    val latestRelease: CueAlertAppRelease? = null,
    val updateAvailable: Boolean = false,
    val progress: Float = 0f,
    val phaseLabel: String = "",
    val errorMessage: String? = null
)
