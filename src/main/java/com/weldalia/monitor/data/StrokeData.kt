package com.weldalia.monitor.data

import java.time.LocalDateTime

/**
 * id and timestamp each read the clock on their own, so two strokes built in the same millisecond
 * get the same id.
 */
data class StrokeData(
    val id: Long = System.currentTimeMillis(),
    val straightness: Float,
    val biasX: Float,
    val biasY: Float,
    val biasScore: Float,
    val biasClass: BiasClass,
    val direction: BiasDirection,
    val speed: Float,
    val acceleration: Float,
    val profile: StrokeProfile = StrokeProfile(),
    val timestamp: LocalDateTime = LocalDateTime.now(),
    val protocolVersion: Int = 0,
    val eventSequence: Long = 0
) {
    // 依協定版本判斷 biasX / biasY 的單位
    // v6+：已是度數 → 單位 °
    val biasIsDegrees: Boolean get() = protocolVersion >= 6

    val biasDeg: Float get() = if (biasIsDegrees) biasX else biasX
    val handRotationDeg: Float get() = biasY
}
