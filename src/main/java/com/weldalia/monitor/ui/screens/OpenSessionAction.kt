/*
 * Binds one session to a no-argument callback that opens it by passing only its id.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.platform.SessionSummary

internal class OpenSessionAction(
    private val onOpenSession: (String) -> Unit,
    private val session: SessionSummary,
) : () -> Unit {
    override fun invoke() = onOpenSession(session.id)
}
