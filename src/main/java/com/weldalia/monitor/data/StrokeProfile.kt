package com.weldalia.monitor.data

/**
 * Stroke profile as bias, hand rotation, speed and acceleration curves.
 */
data class StrokeProfile(
    val biasCurveDeg: List<Float> = emptyList(),
    val handRotationCurveDeg: List<Float> = emptyList(),
    val speedCurveMps: List<Float> = emptyList(),
    val accelerationCurveMps2: List<Float> = emptyList()
)
