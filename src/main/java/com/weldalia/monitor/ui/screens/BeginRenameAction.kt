/*
 * Starts a rename as a no-argument callback that writes two Compose states on each call.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.runtime.MutableState

import com.weldalia.monitor.platform.SessionSummary

internal class BeginRenameAction(
    private val session: SessionSummary,
    private val pendingRenameState: MutableState<SessionSummary?>,
    private val renameTextState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pendingRenameState.value = session
        // The edit text starts from the session's current device name.
        renameTextState.value = session.deviceName
    }
}
