/*
 * Three ascending score cut-offs dividing bias magnitude into straight, slight, medium and strong.
 */
package com.weldalia.monitor.data

data class BiasThresholds(
    val threshold1: Float = 0.214f,
    val threshold2: Float = 0.616f,
    val threshold3: Float = 0.898f
)
