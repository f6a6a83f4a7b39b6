/*
 * Stores each device info update in the view model, then calls reconcileFirmwareUpdateState so
 * firmware update state is recomputed against the new info.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertDeviceInfo
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceInfoCollector(private val viewModel: StrokeViewModel) : FlowCollector<CueAlertDeviceInfo> {
    override suspend fun emit(value: CueAlertDeviceInfo) {
        with(viewModel) {
            _deviceInfo.value = value
            reconcileFirmwareUpdateState()
        }
    }
}
