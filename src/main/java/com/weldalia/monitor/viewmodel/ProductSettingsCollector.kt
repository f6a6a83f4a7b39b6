/*
 * Publishes each settings update, and caches it through the repository only while the band is
 * connected.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import kotlinx.coroutines.flow.FlowCollector

internal class ProductSettingsCollector(private val viewModel: StrokeViewModel) :
    FlowCollector<CueAlertProductSettings> {
    override suspend fun emit(value: CueAlertProductSettings) {
        with(viewModel) {
            _productSettings.value = value
            if (_bandState.value.isConnected) {
                productRepository.cacheProductSettings(value)
            }
        }
    }
}
