/*
 * Applies each preferences snapshot to the view model by publishing it, passing the bound secure
 * device to the BLE manager and restoring cached settings. It reacts once to each new bound
 * address, tracked through lastBoundAddress.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.product.CueAlertProductPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesCollector(private val viewModel: StrokeViewModel) :
    FlowCollector<CueAlertProductPreferences> {
    override suspend fun emit(preferences: CueAlertProductPreferences) {
        with(viewModel) {
            _productPreferences.value = preferences
            bleManager.boundSecureDevice = preferences.boundSecureDevice
            // Cached settings are applied only while the band is disconnected, so settings read
            // from a connected band are not overwritten.
            preferences.cachedSettings
                ?.takeIf { !_bandState.value.isConnected }
                ?.let { _productSettings.value = it }

            if (preferences.boundDeviceAddress.isNotBlank() &&
                !preferences.boundDeviceAddress.equals(lastBoundAddress, ignoreCase = true)
            ) {
                lastBoundAddress = preferences.boundDeviceAddress
                // A pending bind id is replaced by the first non-blank of bleName, deviceNumber or
                // boundDeviceNumber, or null if all are blank. With no pending id, auto-reconnect
                // is forced instead.
                _bindReadyDeviceId.value?.let {
                    _bindReadyDeviceId.value = preferences.boundSecureDevice?.bleName
                        ?.takeIf { it.isNotBlank() }
                        ?: preferences.boundSecureDevice?.deviceNumber
                            ?.takeIf { it.isNotBlank() }
                        ?: preferences.boundDeviceNumber
                            .takeIf { it.isNotBlank() }
                } ?: run {
                    autoReconnectPausedByUser = false
                    tryAutoReconnect(force = true)
                }
            } else {
                lastBoundAddress = preferences.boundDeviceAddress
            }
        }
    }
}
