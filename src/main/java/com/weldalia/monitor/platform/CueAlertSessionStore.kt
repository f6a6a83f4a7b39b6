/*
 * Persists recording sessions in app-private storage, one directory per session holding a
 * session.json record and a raw folder of binary sample chunks. Every public operation moves to
 * the IO dispatcher and holds one lock. Inside it, the operation reads the whole record, changes
 * it, rewrites the JSON and then republishes the session list by rescanning the sessions directory
 * into a StateFlow. Raw samples are stored per chunk as little-endian 16-bit values and stitched
 * back together in chunk-index order on load.
 */
package com.weldalia.monitor.platform

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class CueAlertSessionStore(context: Context) {
    private val rootDir = File(context.filesDir, "cuealert_data_platform")
    private val sessionsDir = File(rootDir, "sessions")
    /**
     * Guards all file reads, writes and list publication; methods ending in Locked expect the
     * caller to already hold it.
     */
    private val lock = Any()

    /**
     * Replaced wholesale on each publish with summaries sorted newest startedAt first.
     */
    private val _sessions = MutableStateFlow<List<SessionSummary>>(emptyList())
    val sessions: StateFlow<List<SessionSummary>> = _sessions.asStateFlow()

    init {
        rootDir.mkdirs()
        sessionsDir.mkdirs()
        // Runs on the constructing thread, so the first list is ready before any suspend call.
        _sessions.value = loadAllSessionsLocked()
    }

    suspend fun refreshSessions() = withContext(Dispatchers.IO) {
        synchronized(lock) {
            publishSessionsLocked()
        }
    }

    suspend fun createSession(
        source: String,
        sampleRateHz: Int,
        notes: String = "",
        deviceName: String = "CueAlert Band",
        deviceAddress: String = "",
        status: String = "collecting",
        metadataJson: String = "{}"
    ): SessionRecord = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // A random UUID with dashes removed gives 32 hex characters, used directly as the
            // directory name.
            val id = UUID.randomUUID().toString().replace("-", "")
            val dir = sessionDir(id)
            File(dir, "raw").mkdirs()
            val record = SessionRecord(
                id = id,
                source = source,
                status = status,
                deviceName = deviceName,
                deviceAddress = deviceAddress,
                sampleRateHz = sampleRateHz,
                notes = notes,
                metadataJson = metadataJson
            )
            // The record is written before publishing so the rescan sees the new session.
            writeSessionLocked(record)
            publishSessionsLocked()
            return@synchronized record
        }
    }

    suspend fun getSession(sessionId: String): SessionRecord? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            readSessionLocked(sessionId)
        }
    }

    suspend fun updateSession(sessionId: String, transform: (SessionRecord) -> SessionRecord): SessionRecord = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // A missing file and an unparsable session.json both read as null, so either case
            // throws here.
            val current = readSessionLocked(sessionId) ?: throw IllegalArgumentException("Unknown session: $sessionId")
            // The transform runs while the lock is held, so a slow transform stalls every other
            // store operation.
            val updated = transform(current)
            writeSessionLocked(updated)
            publishSessionsLocked()
            return@synchronized updated
        }
    }

    suspend fun renameSession(sessionId: String, newName: String): SessionRecord {
        return updateSession(sessionId) { current ->
            val trimmed = newName.trim()
            // A blank or whitespace-only name keeps the existing deviceName instead of clearing
            // it.
            current.copy(deviceName = if (trimmed.isBlank()) current.deviceName else trimmed)
        }
    }

    suspend fun deleteSession(sessionId: String) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // An unknown id deletes nothing, but the list is still republished.
            sessionDir(sessionId).deleteRecursively()
            publishSessionsLocked()
        }
    }

    suspend fun appendRawChunk(sessionId: String, chunkIndex: Int, startSample: Int, flattenedSamples: ShortArray, sampleCount: Int): RawChunkRecord = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val current = readSessionLocked(sessionId) ?: throw IllegalArgumentException("Unknown session: $sessionId")
            val rawDir = File(sessionDir(sessionId), "raw")
            rawDir.mkdirs()
            // Chunk 7 becomes chunk_00007.bin; padStart never truncates, so indexes above 99999
            // just get longer names.
            val fileName = "chunk_${chunkIndex.toString().padStart(5, '0')}.bin"
            val file = File(rawDir, fileName)
            // The file holds the whole flattenedSamples array, whatever sampleCount says.
            file.writeBytes(shortArrayToBytes(flattenedSamples))
            // endSample is inclusive: startSample 100 with sampleCount 50 gives 149.
            val rawChunk = RawChunkRecord(
                chunkIndex = chunkIndex,
                startSample = startSample,
                endSample = startSample + sampleCount - 1,
                sampleCount = sampleCount,
                relativePath = "raw/$fileName"
            )
            // Re-sending a chunkIndex replaces its entry and overwrites its file; the new entry
            // goes last, and loading re-sorts by index.
            val updated = current.copy(rawChunks = current.rawChunks.filterNot { it.chunkIndex == chunkIndex } + rawChunk)
            writeSessionLocked(updated)
            publishSessionsLocked()
            rawChunk
        }
    }

    /**
     * Predictions are appended with no duplicate check.
     */
    suspend fun appendPrediction(sessionId: String, prediction: IntervalRecord) {
        updateSession(sessionId) { current ->
            current.copy(predictions = current.predictions + prediction)
        }
    }

    suspend fun appendLabel(sessionId: String, record: IntervalRecord) {
        updateSession(sessionId) { current ->
            current.copy(labels = current.labels + record)
        }
    }

    /**
     * Matches on id; an unknown id leaves labels unchanged but the record is still rewritten and
     * republished.
     */
    suspend fun updateLabel(sessionId: String, record: IntervalRecord) {
        updateSession(sessionId) { current ->
            current.copy(labels = current.labels.map { if (it.id == record.id) record else it })
        }
    }

    /**
     * Removes every label carrying that id.
     */
    suspend fun deleteLabel(sessionId: String, labelId: String) {
        updateSession(sessionId) { current ->
            current.copy(labels = current.labels.filterNot { it.id == labelId })
        }
    }

    /**
     * endedAt is stamped at call time; a null metadataJson keeps the stored value.
     */
    suspend fun completeSession(sessionId: String, status: String, totalSamples: Int, durationMs: Int, metadataJson: String? = null): SessionRecord {
        return updateSession(sessionId) { current ->
            current.copy(
                status = status,
                totalSamples = totalSamples,
                durationMs = durationMs,
                endedAt = nowIsoString(),
                metadataJson = metadataJson ?: current.metadataJson
            )
        }
    }

    suspend fun loadRawSamples(sessionId: String): ShortArray = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val current = readSessionLocked(sessionId) ?: throw IllegalArgumentException("Unknown session: $sessionId")
            val allChunks = current.rawChunks.sortedBy { it.chunkIndex }
            // Each sample holds 6 interleaved values
            val totalSize = allChunks.sumOf { it.sampleCount * 6 }
            // Sized from the metadata: two chunks of 100 samples reserve 1200 shorts.
            var result = ShortArray(totalSize)
            var cursor = 0
            allChunks.forEach { chunk ->
                val file = File(sessionDir(sessionId), chunk.relativePath)
                // Missing chunk files are skipped, leaving the result shorter than the metadata
                // implies.
                if (!file.exists()) return@forEach
                val shorts = bytesToShortArray(file.readBytes())
                // If a file holds more values than the space left in result, copyInto throws.
                shorts.copyInto(result, cursor)
                cursor += shorts.size
            }
            // Trims unused tail space when files were missing or shorter than recorded.
            if (cursor != result.size) {
                result = result.copyOf(cursor)
            }
            return@synchronized result
        }
    }

    private fun sessionDir(sessionId: String): File = File(sessionsDir, sessionId)

    private fun sessionFile(sessionId: String): File = File(sessionDir(sessionId), "session.json")

    private fun readSessionLocked(sessionId: String): SessionRecord? {
        val file = sessionFile(sessionId)
        if (!file.exists()) return null
        // Parse errors are swallowed and reported as a missing session.
        return runCatching {
            SessionRecord.fromJson(JSONObject(file.readText(Charsets.UTF_8)))
        }.getOrNull()
    }

    private fun writeSessionLocked(record: SessionRecord) {
        sessionDir(record.id).mkdirs()
        // Written as JSON indented by 2 spaces, overwriting the previous file in place.
        sessionFile(record.id).writeText(record.toJson().toString(2), Charsets.UTF_8)
    }

    private fun publishSessionsLocked() {
        _sessions.value = loadAllSessionsLocked()
    }

    private fun loadAllSessionsLocked(): List<SessionSummary> {
        if (!sessionsDir.exists()) return emptyList()
        // Directories without a readable session.json are silently left out of the list.
        return (sessionsDir.listFiles().orEmpty().asSequence()
            .filter { it.isDirectory }
            .mapNotNull { dir ->
                val file = File(dir, "session.json")
                if (!file.exists()) return@mapNotNull null
                runCatching {
                    SessionRecord.fromJson(JSONObject(file.readText(Charsets.UTF_8))).toSummary()
                }.getOrNull()
            }
            .sortedByDescending { it.startedAt }
            .toList())
    }

    private fun shortArrayToBytes(values: ShortArray): ByteArray {
        // Two bytes per value, low byte first: 0x0102 is stored as 02 then 01.
        val buffer = ByteBuffer.allocate(values.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { buffer.putShort(it) }
        return buffer.array()
    }

    private fun bytesToShortArray(bytes: ByteArray): ShortArray {
        // The short view covers length/2 values, so an odd trailing byte is ignored.
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val result = ShortArray(buffer.remaining())
        buffer.get(result)
        return result
    }
}
