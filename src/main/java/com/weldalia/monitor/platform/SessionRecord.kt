/*
 * Holds one recording session's device, timing and note fields together with its raw chunks,
 * labels and predictions, and converts it to and from a JSON object with snake_case keys. toJson
 * writes every field and nested list. The companion's fromJson reads them back and fills a default
 * for any missing key. toSummary turns the record into a lighter view in which the three lists
 * become counts.
 */
package com.weldalia.monitor.platform

import org.json.JSONArray
import org.json.JSONObject

data class SessionRecord(
    val id: String,
    val source: String,
    val status: String,
    val deviceName: String,
    val deviceAddress: String = "",
    val sampleRateHz: Int,
    val totalSamples: Int = 0,
    val durationMs: Int = 0,
    val startedAt: String = nowIsoString(),
    val endedAt: String? = null,
    val notes: String = "",
    val metadataJson: String = "{}",
    val rawChunks: List<RawChunkRecord> = emptyList(),
    val labels: List<IntervalRecord> = emptyList(),
    val predictions: List<IntervalRecord> = emptyList(),
) {
    /**
     * Each nested list becomes a JSON array built from each item's own toJson, in list order. A
     * null endedAt is passed to org.json's put, which drops the key rather than storing a null,
     * and fromJson turns that absence back into null.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("source", source)
            .put("status", status)
            .put("device_name", deviceName)
            .put("device_address", deviceAddress)
            .put("sample_rate_hz", sampleRateHz)
            .put("total_samples", totalSamples)
            .put("duration_ms", durationMs)
            .put("started_at", startedAt)
            .put("ended_at", endedAt)
            .put("notes", notes)
            .put("metadata_json", metadataJson)
            .put("raw_chunks", JSONArray().apply { rawChunks.forEach { put(it.toJson()) } })
            .put("labels", JSONArray().apply { labels.forEach { put(it.toJson()) } })
            .put("predictions", JSONArray().apply { predictions.forEach { put(it.toJson()) } })
    }

    /**
     * deviceAddress, metadataJson and the list contents are not carried over; the three lists
     * appear only as their sizes.
     */
    fun toSummary(): SessionSummary {
        return SessionSummary(
            id = id,
            source = source,
            status = status,
            deviceName = deviceName,
            sampleRateHz = sampleRateHz,
            totalSamples = totalSamples,
            durationMs = durationMs,
            startedAt = startedAt,
            endedAt = endedAt,
            notes = notes,
            predictionCount = predictions.size,
            labelCount = labels.size,
            rawChunkCount = rawChunks.size,
        )
    }

    companion object {
        /**
         * Missing keys take defaults. For example, an object without sample_rate_hz yields 200,
         * and one without started_at is stamped with the current time at parse.
         */
        fun fromJson(json: JSONObject): SessionRecord {
            return SessionRecord(
                id = json.optString("id"),
                source = json.optString("source", "mock"),
                status = json.optString("status", "completed"),
                deviceName = json.optString("device_name", "Local Session"),
                deviceAddress = json.optString("device_address", ""),
                sampleRateHz = json.optInt("sample_rate_hz", 200),
                totalSamples = json.optInt("total_samples", 0),
                durationMs = json.optInt("duration_ms", 0),
                startedAt = json.optString("started_at", nowIsoString()),
                endedAt = json.optString("ended_at", "").ifBlank { null },
                notes = json.optString("notes", ""),
                metadataJson = json.optString("metadata_json", "{}"),
                rawChunks = json.optJSONArray("raw_chunks").toRawChunks(),
                labels = json.optJSONArray("labels").toIntervals(),
                predictions = json.optJSONArray("predictions").toIntervals(),
            )
        }
    }
}
