/*
 * Supplies the ISO-8601 UTC timestamp used for record defaults, plus null-tolerant converters that
 * turn a JSONArray into records.
 */
package com.weldalia.monitor.platform

import java.time.Instant
import org.json.JSONArray

fun nowIsoString(): String = Instant.now().toString()

internal fun JSONArray?.toRawChunks(): List<RawChunkRecord> {
    if (this == null) return emptyList()
    val array = this
    return buildList {
        for (index in 0 until array.length()) {
            // optJSONObject returns null for non-object entries, so those are skipped rather than
            // failing the whole parse.
            array.optJSONObject(index)?.let { add(RawChunkRecord.fromJson(it)) }
        }
    }
}

internal fun JSONArray?.toIntervals(): List<IntervalRecord> {
    if (this == null) return emptyList()
    val array = this
    return buildList {
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let { add(IntervalRecord.fromJson(it)) }
        }
    }
}
