/*
 * Copies each collected authentication state into the view model's _authState holder, replacing
 * the previous value.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertAuthState
import kotlinx.coroutines.flow.FlowCollector

internal class AuthStateCollector(private val viewModel: StrokeViewModel) : FlowCollector<CueAlertAuthState> {
    override suspend fun emit(value: CueAlertAuthState) {
        viewModel._authState.value = value
    }
}
