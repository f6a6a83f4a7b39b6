/*
 * Collects sample packets in which each sample is six interleaved values, keeps sample indices
 * continuous, and writes fixed-size chunks to the session store with increasing chunk indices.
 * appendPacket is the entry point: a gap before a packet is filled with zeros, and a packet
 * overlapping what was already written is trimmed or dropped. appendContiguous then buffers the
 * data and writes a chunk each time the buffer reaches chunkTargetSamples. A final partial chunk
 * stays in the buffer until flush is called, so flush must run after the last packet.
 */
package com.weldalia.monitor.platform

class SessionCaptureWriter(
    private val sessionStore: CueAlertSessionStore,
    private val sessionId: String,
    var sampleRateHz: Int,
    private val chunkTargetSamples: Int = 2000
) {
    /**
     * The concatenation of these arrays covers bufferSampleCount samples, starting at
     * chunkStartSample.
     */
    private val bufferParts = mutableListOf<ShortArray>()
    private var bufferSampleCount = 0
    private var chunkIndex = 0
    private var chunkStartSample: Int? = null
    /**
     * Stays null until the first packet, so the first packet is accepted at any start index.
     */
    var expectedNextSample: Int? = null
        private set
    /**
     * Counts zero-filled samples only; trimmed overlaps are not counted here.
     */
    var droppedSamples: Int = 0
        private set
    var packetsReceived: Int = 0
        private set
    var totalSamples: Int = 0
        private set

    // Each sample occupies six consecutive values in the flattened arrays.
    suspend fun appendPacket(
        startSample: Int,
        flattenedSamples: ShortArray,
        sampleCount: Int
    ) {
        if (sampleCount <= 0 || flattenedSamples.isEmpty()) return

        var packetStartSample = startSample
        var packetSamples = flattenedSamples
        var packetSampleCount = sampleCount

        val expected = expectedNextSample
        if (expected != null) {
            if (packetStartSample > expected) {
                // Fill the gap with zeros so sample indices stay contiguous.
                val dropped = packetStartSample - expected
                droppedSamples += dropped
                appendZeroGap(expected, dropped)
            } else if (packetStartSample < expected) {
                // Skip the part already written; drop the packet if nothing new remains.
                val overlap = expected - packetStartSample
                // Example: expected is 100 and a packet starts at 90 with 15 samples, so overlap
                // is 10; values 60 to 89 are skipped and 5 samples are kept starting at 100. With
                // 10 samples, the whole packet is counted and discarded.
                if (overlap >= packetSampleCount) {
                    packetsReceived += 1
                    return
                }
                val startOffset = overlap * 6
                packetSamples = packetSamples.copyOfRange(startOffset, packetSampleCount * 6)
                packetSampleCount -= overlap
                packetStartSample = expected
            }
        }

        packetsReceived += 1
        appendContiguous(packetStartSample, packetSamples, packetSampleCount)
    }

    suspend fun flush() {
        // After a flush, chunkStartSample is null, so the next appendContiguous starts a new chunk
        // at its own start index.
        if (chunkStartSample == null || bufferSampleCount <= 0) return
        val combined = combineBuffer()
        sessionStore.appendRawChunk(
            sessionId = sessionId,
            chunkIndex = chunkIndex,
            startSample = chunkStartSample!!,
            flattenedSamples = combined,
            sampleCount = bufferSampleCount
        )
        bufferParts.clear()
        bufferSampleCount = 0
        chunkIndex += 1
        chunkStartSample = null
    }

    private suspend fun appendContiguous(
        startSample: Int,
        flattenedSamples: ShortArray,
        sampleCount: Int
    ) {
        if (chunkStartSample == null) {
            chunkStartSample = startSample
        }
        bufferParts += flattenedSamples
        bufferSampleCount += sampleCount
        totalSamples += sampleCount
        expectedNextSample = startSample + sampleCount
        // One append can fill several chunks. Example with a target of 2000: a buffer of 1500 plus
        // 2600 new samples gives 4100, two chunks are written, and 100 samples stay with
        // chunkStartSample moved forward by 4000.
        while (bufferSampleCount >= chunkTargetSamples) {
            val chunkStart = chunkStartSample ?: break
            val combined = combineBuffer()
            val count = chunkTargetSamples
            val chunkFlatten = combined.copyOfRange(0, count * 6)
            sessionStore.appendRawChunk(
                sessionId = sessionId,
                chunkIndex = chunkIndex,
                startSample = chunkStart,
                flattenedSamples = chunkFlatten,
                sampleCount = count
            )
            chunkIndex += 1
            chunkStartSample = chunkStart + count
            val remaining = bufferSampleCount - count
            // The remainder is stored as a single part, so the next combineBuffer only joins new
            // parts onto it.
            val remainder = if (remaining > 0) {
                combined.copyOfRange(count * 6, combined.size)
            } else {
                ShortArray(0)
            }
            bufferParts.clear()
            if (remainder.isNotEmpty()) {
                bufferParts += remainder
            }
            bufferSampleCount = remaining
        }
    }

    // Writes the gap in pieces of at most one chunk so the buffer never holds more than that.
    private suspend fun appendZeroGap(startSample: Int, gapSamples: Int) {
        var pieceStart = startSample
        var remaining = gapSamples
        // Clamping to 1 keeps the loop moving forward even if chunkTargetSamples is zero or
        // negative.
        val pieceLimit = chunkTargetSamples.coerceAtLeast(1)
        while (remaining > 0) {
            val piece = minOf(remaining, pieceLimit)
            appendContiguous(pieceStart, ShortArray(piece * 6), piece)
            pieceStart += piece
            remaining -= piece
        }
    }

    private fun combineBuffer(): ShortArray {
        if (bufferParts.isEmpty()) return ShortArray(0)
        // A single part is returned without being copied.
        if (bufferParts.size == 1) return bufferParts.first()
        val total = bufferParts.sumOf { it.size }
        val out = ShortArray(total)
        var cursor = 0
        bufferParts.forEach { part ->
            part.copyInto(out, cursor)
            cursor += part.size
        }
        return out
    }
}
