/*
 * Bundles a packed sample buffer with its sample count, interval proposals and metadata.
 */
package com.weldalia.monitor.platform

data class MockCapture(
    val samples: ShortArray,
    val totalSamples: Int,
    val predictions: List<IntervalRecord>,
    val metadataJson: String,
)
