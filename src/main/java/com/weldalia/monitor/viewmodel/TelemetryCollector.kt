/*
 * Publishes stabilized telemetry, and appends the raw sample's index and worldAxy to a bounded
 * buffer that StrokeEventCollector reads when rebuilding curves.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertTelemetry
import kotlinx.coroutines.flow.FlowCollector

internal class TelemetryCollector(private val viewModel: StrokeViewModel) : FlowCollector<CueAlertTelemetry> {
    override suspend fun emit(value: CueAlertTelemetry) {
        with(viewModel) {
            _telemetry.value = stabilizeTelemetry(value)
            telemetryCurveSamples.addLast(TelemetryCurveSample(value.sampleIndex, value.worldAxy))
            // The oldest samples are dropped until the buffer holds at most
            // TELEMETRY_CURVE_SAMPLE_LIMIT entries.
            while (telemetryCurveSamples.size > StrokeViewModel.TELEMETRY_CURVE_SAMPLE_LIMIT) telemetryCurveSamples.removeFirst()
        }
    }
}
