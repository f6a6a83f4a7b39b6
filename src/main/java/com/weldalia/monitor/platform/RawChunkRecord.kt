/*
 * Holds the index, sample range, sample count and relative path of one stored raw chunk, and
 * converts it to and from a JSON object with snake_case keys.
 */
package com.weldalia.monitor.platform

import org.json.JSONObject

data class RawChunkRecord(
    val chunkIndex: Int,
    val startSample: Int,
    val endSample: Int,
    val sampleCount: Int,
    val relativePath: String
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("chunk_index", chunkIndex)
            .put("start_sample", startSample)
            .put("end_sample", endSample)
            .put("sample_count", sampleCount)
            .put("relative_path", relativePath)
    }

    companion object {
        /**
         * Missing keys become 0 for the numbers and an empty string for the path, so parsing never
         * fails on absent fields.
         */
        fun fromJson(json: JSONObject): RawChunkRecord {
            return RawChunkRecord(
                chunkIndex = json.optInt("chunk_index", 0),
                startSample = json.optInt("start_sample", 0),
                endSample = json.optInt("end_sample", 0),
                sampleCount = json.optInt("sample_count", 0),
                relativePath = json.optString("relative_path", "")
            )
        }
    }
}
