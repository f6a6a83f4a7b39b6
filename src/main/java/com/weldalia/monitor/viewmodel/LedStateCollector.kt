/*
 * Copies each collected LED state into the view model's _ledState holder, replacing the previous
 * value.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertLedState
import kotlinx.coroutines.flow.FlowCollector

internal class LedStateCollector(private val viewModel: StrokeViewModel) : FlowCollector<CueAlertLedState> {
    override suspend fun emit(value: CueAlertLedState) {
        viewModel._ledState.value = value
    }
}
