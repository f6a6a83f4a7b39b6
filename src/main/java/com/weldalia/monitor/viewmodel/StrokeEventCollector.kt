/*
 * Turns each stroke event into stroke data. It prefers a profile stored earlier by the profile
 * collector, rebuilds the curve with the recent telemetry buffer, and converts the result with the
 * current bias thresholds. It then updates the current stroke and the history, saves the history
 * and reports the event.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertStrokeEvent
import com.weldalia.monitor.product.ProductRepository
import kotlinx.coroutines.flow.FlowCollector

internal class StrokeEventCollector(private val viewModel: StrokeViewModel) : FlowCollector<CueAlertStrokeEvent> {
    override suspend fun emit(value: CueAlertStrokeEvent) {
        with(viewModel) {
            // Removing the pending entry consumes it, so each stored profile is used for one event
            // only. Without an entry, the event's own profile is used.
            val profile = synchronized(pendingStrokeProfiles) {
                pendingStrokeProfiles.remove(value.eventSequence)
            } ?: value.profile
            // Flat curves are rebuilt from the telemetry motion just before the stroke.
            val pendingProfile = value.copy(
                profile = StrokeCurveReconstruction.withTelemetryMotionFallback(
                    profile = profile,
                    telemetrySamples = telemetryCurveSamples,
                    strokeSampleIndex = value.sampleIndex,
                    durationMs = value.durationMs,
                    summarySpeedMps = value.speed,
                    summaryPeakAccelerationMps2 = value.acceleration,
                    sampleRateHz = _telemetry.value.sampleRateHz.toFloat(),
                ),
            )
            val stroke = pendingProfile.toStrokeData(_productSettings.value.biasConfig.toBiasThresholds())
            _currentStroke.value = stroke
            // The newest stroke goes first, and the list is capped at MAX_STROKE_HISTORY_ITEMS by
            // dropping entries from the end.
            val nextHistory = (listOf(stroke) + _strokeHistory.value).take(ProductRepository.MAX_STROKE_HISTORY_ITEMS)
            _strokeHistory.value = nextHistory
            productRepository.saveStrokeHistory(nextHistory)
            reportStrokeEvent(pendingProfile, stroke)
        }
    }
}
