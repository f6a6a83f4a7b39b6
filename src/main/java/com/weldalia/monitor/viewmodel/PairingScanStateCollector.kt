/*
 * Copies each pairing scan state into the view model's _pairingScanState holder, so observers see
 * the latest scan state.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertDeviceScanState
import kotlinx.coroutines.flow.FlowCollector

internal class PairingScanStateCollector(private val viewModel: StrokeViewModel) :
    FlowCollector<CueAlertDeviceScanState> {
    override suspend fun emit(value: CueAlertDeviceScanState) {
        viewModel._pairingScanState.value = value
    }
}
