/*
 * Copies each collected OTA status into the view model's _otaStatus holder, replacing the previous
 * value.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertOtaStatus
import kotlinx.coroutines.flow.FlowCollector

internal class OtaStatusCollector(private val viewModel: StrokeViewModel) : FlowCollector<CueAlertOtaStatus> {
    override suspend fun emit(value: CueAlertOtaStatus) {
        viewModel._otaStatus.value = value
    }
}
