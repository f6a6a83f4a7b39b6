/*
 * Bundles a summary of strokes into one immutable value: straightness and speed figures, bias
 * direction tallies with the most common bias, and grade and speed-bucket distributions.
 */
package com.weldalia.monitor.analysis

import com.weldalia.monitor.data.BiasDirection

/**
 * As a data class it gains value equality and copy.
 */
data class StrokeStatistics(
    val totalStrokes: Int,
    val avgStraightness: Float,
    val maxStraightness: Float,
    val minStraightness: Float,
    val stdDevStraightness: Float,
    val avgSpeed: Float,
    val maxSpeed: Float,
    val minSpeed: Float,
    val avgAcceleration: Float,
    val centerRate: Float,
    val directionCounts: Map<BiasDirection, Int>,
    val mostCommonBias: BiasDirection,
    val avgBiasX: Float,
    val improvementRate: Float,
    val gradeDistribution: Map<String, Int>,
    val speedBuckets: Map<String, Int>,
    val straightnessTrend: List<Pair<Int, Float>>,
)
