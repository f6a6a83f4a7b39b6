/*
 * IntervalRecord is a labelled sample range with optional reviewer, score and timestamps, stored
 * as a snake_case JSON object. toJson and fromJson round-trip it, with fromJson filling defaults
 * for any missing key.
 */
package com.weldalia.monitor.platform

import java.util.UUID
import org.json.JSONObject

data class IntervalRecord(
    val id: String = UUID.randomUUID().toString().replace("-", ""),
    val startSample: Int,
    val endSample: Int,
    val label: String,
    val reviewer: String? = null,
    val source: String = "manual",
    val score: Float? = null,
    val metadataJson: String = "{}",
    val createdAt: String = nowIsoString(),
    val updatedAt: String? = null,
) {
    /**
     * org.json's put drops a key whose value is null, so a null reviewer, score or updatedAt is
     * simply absent from the output, and fromJson reads it back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("start_sample", startSample)
        .put("end_sample", endSample)
        .put("label", label)
        .put("reviewer", reviewer)
        .put("source", source)
        .put("score", score)
        .put("metadata_json", metadataJson)
        .put("created_at", createdAt)
        .put("updated_at", updatedAt)

    companion object {
        fun fromJson(json: JSONObject) = IntervalRecord(
            id = json.optString("id", UUID.randomUUID().toString().replace("-", "")),
            startSample = json.optInt("start_sample", 0),
            endSample = json.optInt("end_sample", 0),
            label = json.optString("label", "stroke"),
            reviewer = json.optString("reviewer", "").ifBlank { null },
            source = json.optString("source", "manual"),
            score = if (json.isNull("score")) null else json.optDouble("score", 0.0).toFloat(),
            metadataJson = json.optString("metadata_json", "{}"),
            createdAt = json.optString("created_at", nowIsoString()),
            updatedAt = json.optString("updated_at", "").ifBlank { null },
        )
    }
}
