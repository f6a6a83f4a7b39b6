/*
 * Immutable snapshot of a firmware check and update, whose derived properties pick a release from
 * the available list, the latest release and an optional selected id.
 */
package com.weldalia.monitor.product

data class CueAlertFirmwareUpdateState(
    val checking: Boolean = false,
    val updating: Boolean = false,
    val currentVersion: String = "--",
    val latestRelease: CueAlertFirmwareRelease? = null,
    val availableReleases: List<CueAlertFirmwareRelease> = emptyList(),
    val selectedReleaseId: String? = null,
    val manualSelectionEnabled: Boolean = false,
    val progress: Float = 0f,
    val phaseLabel: String = "",
    val errorMessage: String? = null,
) {
    /**
     * Prefers the first listed release and falls back to latestRelease only when the list is
     * empty.
     */
    val latestAvailableRelease: CueAlertFirmwareRelease?
        get() = availableReleases.firstOrNull() ?: latestRelease

    val manualSelectedRelease: CueAlertFirmwareRelease?
        get() {
            val selectedId = selectedReleaseId
            // Returns null unless manual selection is on and a non-blank id is set.
            if (selectedId.isNullOrBlank() || !manualSelectionEnabled) return null
            return availableReleases.firstOrNull { it.id == selectedId }
                ?: latestRelease?.takeIf { it.id == selectedId }
        }

    val selectedRelease: CueAlertFirmwareRelease?
        get() {
            val selectedId = selectedReleaseId?.takeIf { it.isNotBlank() }
            if (selectedId != null) {
                return availableReleases.firstOrNull { it.id == selectedId }
                    ?: latestRelease?.takeIf { it.id == selectedId }
            }
            // With no usable id, latestRelease wins over the first listed release, which is the
            // reverse of latestAvailableRelease.
            return latestRelease ?: latestAvailableRelease
        }
}
