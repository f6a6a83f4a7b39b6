/*
 * Handles stroke profile events whether they arrive before or after their stroke event. If the
 * current stroke has the same eventSequence, its profile is patched along with the matching
 * history entries, and the history is saved. Every merged profile is also stored as pending, so
 * StrokeEventCollector can take it by event sequence.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.bluetooth.CueAlertStrokeProfileEvent
import kotlinx.coroutines.flow.FlowCollector

internal class StrokeProfileEventCollector(private val viewModel: StrokeViewModel) :
    FlowCollector<CueAlertStrokeProfileEvent> {
    override suspend fun emit(value: CueAlertStrokeProfileEvent) {
        with(viewModel) {
            // A null merge result means the event is dropped with no state change.
            val merged = mergeStrokeProfileEvent(value) ?: return
            _currentStroke.value
                ?.takeIf { it.eventSequence == value.eventSequence }
                ?.copy(profile = merged.profile)
                ?.let { updated ->
                    _currentStroke.value = updated
                    // Only entries whose eventSequence matches are replaced, so history order and
                    // length stay the same.
                    val nextHistory = _strokeHistory.value.map { stroke ->
                        if (stroke.eventSequence == merged.eventSequence) {
                            stroke.copy(profile = merged.profile)
                        } else {
                            stroke
                        }
                    }
                    _strokeHistory.value = nextHistory
                    productRepository.saveStrokeHistory(nextHistory)
                }
            synchronized(pendingStrokeProfiles) {
                pendingStrokeProfiles[merged.eventSequence] = merged.profile
                // Keep at most 64 pending profiles, dropping the oldest first
                while (pendingStrokeProfiles.size > 64) {
                    val firstKey = pendingStrokeProfiles.keys.firstOrNull() ?: break
                    pendingStrokeProfiles.remove(firstKey)
                }
            }
        }
    }
}
