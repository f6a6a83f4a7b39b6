/*
 * Publishes each scanned list of pairable devices to _pairableDevices, replacing the whole
 * previous list rather than merging entries.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertScannedDevice
import kotlinx.coroutines.flow.FlowCollector

internal class PairableDevicesCollector(private val viewModel: StrokeViewModel) :
    FlowCollector<List<CueAlertScannedDevice>> {
    override suspend fun emit(value: List<CueAlertScannedDevice>) {
        viewModel._pairableDevices.value = value
    }
}
