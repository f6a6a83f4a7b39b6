/*
 * Binds one session to a no-argument callback that marks it as awaiting deletion in shared Compose
 * state.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.runtime.MutableState

import com.weldalia.monitor.platform.SessionSummary

internal class RequestDeleteAction(
    private val session: SessionSummary,
    private val pendingDeleteState: MutableState<SessionSummary?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any session that was already pending.
        pendingDeleteState.value = session
    }
}
