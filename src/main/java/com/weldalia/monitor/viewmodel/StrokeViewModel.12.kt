package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.weldalia.monitor.bluetooth.CueAlertStrokeProfileEvent
import com.weldalia.monitor.data.StrokeProfile
import java.util.BitSet

class StrokeViewModel(application: Application) : AndroidViewModel(application) {
    // Collects the chunks of a stroke profile event until all of them have arrived and then
    // rebuilds the complete profile event.
    private data class PendingStrokeProfileChunks(
        val protocolVersion: Int,
        val durationMs: Int,
        val sampleIndex: Long,
        val eventSequence: Long,
        val chunkCount: Int,
        val totalSampleCount: Int,
        val biasChunks: MutableList<List<Float>?>,
        val handRotationChunks: MutableList<List<Float>?>,
        val speedChunks: MutableList<List<Float>?>,
        val accelerationChunks: MutableList<List<Float>?>,
        val receivedChunks: BitSet = BitSet()
    ) {
        fun apply(event: CueAlertStrokeProfileEvent) {
            // Ignores out-of-range indices, which would otherwise make the list writes throw. A
            // repeated index overwrites the earlier chunk.
            if (event.chunkIndex !in 0 until chunkCount) return
            biasChunks[event.chunkIndex] = event.profile.biasCurveDeg.toList()
            handRotationChunks[event.chunkIndex] = event.profile.handRotationCurveDeg.toList()
            speedChunks[event.chunkIndex] = event.profile.speedCurveMps.toList()
            accelerationChunks[event.chunkIndex] = event.profile.accelerationCurveMps2.toList()
            receivedChunks.set(event.chunkIndex)
        }

        /**
         * Complete once the first unset bit is at or past chunkCount: with chunkCount 3 and bits
         * 0, 1 and 2 set, nextClearBit returns 3. A chunkCount of 0 counts as complete at once.
         */
        fun isComplete(): Boolean = receivedChunks.nextClearBit(0) >= chunkCount

        /**
         * Rebuilt as one chunk (index 0 of 1). Unreceived chunks add nothing, and take drops
         * samples past totalSampleCount: three chunks of 40 with a total of 100 yield 100.
         */
        fun toEvent(): CueAlertStrokeProfileEvent = CueAlertStrokeProfileEvent(
            protocolVersion = protocolVersion,
            durationMs = durationMs,
            sampleIndex = sampleIndex,
            eventSequence = eventSequence,
            chunkIndex = 0,
            chunkCount = 1,
            totalSampleCount = totalSampleCount,
            profile = StrokeProfile(
                biasCurveDeg = biasChunks.flatMap { it ?: emptyList<Float>() }.take(totalSampleCount),
                handRotationCurveDeg = handRotationChunks.flatMap { it ?: emptyList<Float>() }.take(totalSampleCount),
                speedCurveMps = speedChunks.flatMap { it ?: emptyList<Float>() }.take(totalSampleCount),
                accelerationCurveMps2 = accelerationChunks.flatMap { it ?: emptyList<Float>() }.take(totalSampleCount)
            )
        )
    }
}
