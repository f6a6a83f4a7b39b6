/*
 * Mirrors each band state into the view model and then reconciles firmware update state. It binds
 * a newly connected device when a bind is pending, and calls onBandConnected only on a change from
 * disconnected to connected.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.data.BandState
import kotlinx.coroutines.flow.FlowCollector

internal class BandStateCollector(private val viewModel: StrokeViewModel) : FlowCollector<BandState> {
    override suspend fun emit(value: BandState) {
        with(viewModel) {
            _bandState.value = value
            reconcileFirmwareUpdateState()

            val boundDeviceAddress = _productPreferences.value.boundDeviceAddress

            val bindDeviceId = _bindReadyDeviceId.value
            // Binding runs only while a bind id is pending. A blank address, or one equal to the
            // stored bound address ignoring case, is not rebound.
            if (value.isConnected && bindDeviceId != null) {
                if (value.deviceAddress.isNotBlank() &&
                    !value.deviceAddress.equals(boundDeviceAddress, ignoreCase = true)
                ) {
                    val boundSecureDevice = _productPreferences.value.boundSecureDevice
                    if (boundSecureDevice != null) {
                        productRepository.bindSecureDevice(boundSecureDevice, value.deviceAddress)
                    } else {
                        productRepository.bindDevice(bindDeviceId, value.deviceAddress)
                    }
                }
                autoReconnectPausedByUser = false
            }

            // wasConnected is written after this check, so repeated connected states do not call
            // onBandConnected again.
            if (!wasConnected && value.isConnected) {
                onBandConnected()
            }
            wasConnected = value.isConnected
        }
    }
}
