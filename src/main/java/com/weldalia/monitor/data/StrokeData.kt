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

/**
 * Bias angle in degrees at which straightness reaches 0%.
 * Straightness = 100 - (|biasDeg| / [biasDegreeScaleReference] * 100).
 */
const val biasDegreeScaleReference = 5f

/**
 * Thresholds for mapping bias angle (deg) to bias class.
 */
private const val biasDegreeStraightThreshold = 0.5f
private const val biasDegreeSlightThreshold = 1.5f
private const val biasDegreeMediumThreshold = 3.0f
const val biasDegreeLimit = 5f

/** Default max-bias reference for slider display (degrees). */
const val defaultBiasDisplayMaxDeg = 10f

/** Default max-rotation reference for slider display (degrees). */
const val defaultHandRotationDisplayMaxDeg = 90f

/**
 * Default bias class thresholds (fallback when session has none).
 */
const val defaultBiasThreshold1 = 0.214f
const val defaultBiasThreshold2 = 0.616f
const val defaultBiasThreshold3 = 0.898f

/**
 * Maps bias score to class using [thresholds]. Symmetric: left = negative, right = positive.
 * Core rule: |score| <= threshold1 → straight; within class use sign for direction (score<0 → left, score>0 → right).
 */
fun biasClassFromScore(score: Float, thresholds: BiasThresholds = BiasThresholds()): BiasClass {
    val t1 = thresholds.threshold1
    val t2 = thresholds.threshold2
    val t3 = thresholds.threshold3
    // Checks run from most negative upward, so a score exactly on a threshold falls in the milder
    // class: -t1 and t1 are STRAIGHT, -t2 is SLIGHT_LEFT, t2 is SLIGHT_RIGHT. Assumes t1 < t2 <
    // t3, otherwise some classes can never be returned.
    return when {
        score < -t3 -> BiasClass.STRONG_LEFT
        score < -t2 -> BiasClass.MEDIUM_LEFT
        score < -t1 -> BiasClass.SLIGHT_LEFT
        score <= t1 -> BiasClass.STRAIGHT
        score <= t2 -> BiasClass.SLIGHT_RIGHT
        score <= t3 -> BiasClass.MEDIUM_RIGHT
        else -> BiasClass.STRONG_RIGHT
    }
}

/**
 * Maps signed bias angle in degrees to bias class.
 * Negative angle = left, positive angle = right, near-zero angle = straight.
 */
fun biasClassFromDegrees(degrees: Float): BiasClass {
    val abs = kotlin.math.abs(degrees)
    // NaN fails every comparison and falls through to the else branch as STRAIGHT.
    return when {
        abs <= biasDegreeStraightThreshold -> BiasClass.STRAIGHT
        degrees < 0f && abs <= biasDegreeSlightThreshold -> BiasClass.SLIGHT_LEFT
        degrees < 0f && abs <= biasDegreeMediumThreshold -> BiasClass.MEDIUM_LEFT
        degrees < 0f -> BiasClass.STRONG_LEFT
        degrees > 0f && abs <= biasDegreeSlightThreshold -> BiasClass.SLIGHT_RIGHT
        degrees > 0f && abs <= biasDegreeMediumThreshold -> BiasClass.MEDIUM_RIGHT
        degrees > 0f -> BiasClass.STRONG_RIGHT
        else -> BiasClass.STRAIGHT
    }
}

fun straightnessFromBiasDegrees(degrees: Float): Float {
    // Example: -2° gives 2 / 5 = 0.4, so straightness is 60; anything at or beyond 5° gives 0.
    val clamped = kotlin.math.abs(degrees).coerceIn(0f, biasDegreeScaleReference)
    val offCenterRatio = clamped / biasDegreeScaleReference
    return (100f - (offCenterRatio * 100f)).coerceIn(0f, 100f)
}

/**
 * No else branch, so adding a BiasClass value fails to compile here until it is mapped.
 */
fun biasDirectionFromClass(biasClass: BiasClass): BiasDirection = when (biasClass) {
    BiasClass.STRONG_LEFT, BiasClass.MEDIUM_LEFT, BiasClass.SLIGHT_LEFT -> BiasDirection.LEFT
    BiasClass.SLIGHT_RIGHT, BiasClass.MEDIUM_RIGHT, BiasClass.STRONG_RIGHT -> BiasDirection.RIGHT
    BiasClass.STRAIGHT -> BiasDirection.CENTER
}
