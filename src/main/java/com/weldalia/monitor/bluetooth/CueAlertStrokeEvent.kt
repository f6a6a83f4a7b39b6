/*
 * Holds the fields of one stroke event and converts them to StrokeData, choosing by
 * protocolVersion how bias class, direction and straightness are derived.
 */
package com.weldalia.monitor.bluetooth

import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.BiasThresholds
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.data.StrokeProfile
import com.weldalia.monitor.data.biasClassFromDegrees
import com.weldalia.monitor.data.biasClassFromScore
import com.weldalia.monitor.data.biasDirectionFromClass
import com.weldalia.monitor.data.straightnessFromBiasDegrees
import java.time.LocalDateTime

/**
 * receivedAtMillis defaults to the wall-clock time when the object is built.
 */
data class CueAlertStrokeEvent(
    val protocolVersion: Int,
    val direction: BiasDirection,
    val score: Float,
    val straightness: Float,
    val biasX: Float,
    val biasY: Float,
    val biasClass: BiasClass,
    val speed: Float,
    val acceleration: Float,
    val durationMs: Int,
    val sampleIndex: Long,
    val eventSequence: Long,
    val profile: StrokeProfile = StrokeProfile(),
    val receivedAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * thresholds are used only below protocol version 6.
     */
    fun toStrokeData(thresholds: BiasThresholds = BiasThresholds()): StrokeData {
        // Protocol 6 and later report biasX in degrees rather than as a score
        val isV6 = protocolVersion >= 6
        val cls = if (isV6) biasClassFromDegrees(biasX) else biasClassFromScore(biasX, thresholds)
        // Before version 6, a STRAIGHT class keeps the event's reported direction; otherwise the
        // direction comes from the class.
        val dir = if (isV6) biasDirectionFromClass(cls) else when (cls) {
            BiasClass.STRAIGHT -> direction
            else -> biasDirectionFromClass(cls)
        }
        // From version 6 straightness is recomputed from biasX; earlier versions keep the reported
        // value.
        val straight = if (isV6) straightnessFromBiasDegrees(biasX) else straightness
        // biasX fills two arguments, durationMs and sampleIndex are dropped, and
        // LocalDateTime.now() stamps conversion time.
        return StrokeData(
            receivedAtMillis,
            straight,
            biasX,
            biasY,
            biasX,
            cls,
            dir,
            speed,
            acceleration,
            profile,
            LocalDateTime.now(),
            protocolVersion,
            eventSequence,
        )
    }
}
