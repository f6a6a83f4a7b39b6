/*
 * Packs one stored session into a zip archive in the app cache. The archive holds a CSV of raw
 * sensor rows plus derived signals, and a JSON file describing the CSV columns, session metadata,
 * labeling policy, manual labels and predictions. buildSessionExportArchive loads the session and
 * its raw samples from the store and computes the derived signals once. It then writes the CSV
 * entry followed by the JSON entry. The CSV header, every CSV row and the JSON column list all
 * take their order from the companion lists, so they stay aligned.
 */
package com.weldalia.monitor.export

import android.content.Context
import com.weldalia.monitor.platform.CueAlertSessionStore
import com.weldalia.monitor.platform.IntervalRecord
import com.weldalia.monitor.platform.SessionRecord
import com.weldalia.monitor.platform.nowIsoString
import com.weldalia.monitor.signals.DerivedSignalComputer
import com.weldalia.monitor.signals.SignalCatalog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.StringWriter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class SessionExportBuilder(
  private val context: Context,
  private val sessionStore: CueAlertSessionStore,
) {
  /**
   * Throws IllegalArgumentException when the store has no session for the id. The archive name is
   * built from the session's own id, so exporting the same session again targets the same file.
   */
  suspend fun buildSessionExportArchive(sessionId: String): File {
    val session = sessionStore.getSession(sessionId)
      ?: throw IllegalArgumentException("Unknown session: $sessionId")
    val rawSamples = sessionStore.loadRawSamples(sessionId)
    val derivedSignals = DerivedSignalComputer.compute(rawSamples)

    // Exports live in a fixed subfolder of the cache directory, which is created when it is
    // absent.
    val exportDir = File(context.cacheDir, "cuealert_exports").apply { mkdirs() }
    val archiveFile = File(exportDir, "cuealert_session_${session.id}_export.zip")
    // Removing the old file means the returned archive holds only this run's entries.
    if (archiveFile.exists()) {
      archiveFile.delete()
    }

    // Closing through use finishes the zip structure and releases the file stream, including when
    // a write throws.
    ZipOutputStream(BufferedOutputStream(FileOutputStream(archiveFile))).use { zip ->
      zip.putNextEntry(ZipEntry(RAW_CSV_FILENAME))
      // Derived signals are passed as a map from signal name to per-sample values, which
      // buildRawCsv looks up by column name.
      zip.write(buildRawCsv(session, rawSamples, derivedSignals.values).toByteArray(Charsets.UTF_8))
      zip.closeEntry()

      zip.putNextEntry(ZipEntry(LABELS_JSON_FILENAME))
      zip.write(buildLabelsJson(session).toByteArray(Charsets.UTF_8))
      zip.closeEntry()
    }

    return archiveFile
  }

  private fun buildRawCsv(
    session: SessionRecord,
    rawSamples: ShortArray,
    derivedSignals: Map<String, FloatArray>,
  ): String {
    val writer = StringWriter()
    writer.appendLine(RAW_CSV_COLUMNS.joinToString(","))

    // Raw samples are interleaved: six sensor values per sample.
    val sampleCount = rawSamples.size / 6
    // Clamping to 1 avoids dividing by zero, so a stored rate of 0 yields time equal to the sample
    // index.
    val sampleRateHz = session.sampleRateHz.coerceAtLeast(1)
    // Integer division drops a trailing partial sample: 20 shorts give 3 rows, and the last 2
    // values are ignored.
    for (index in 0 until sampleCount) {
      val offset = index * 6
      val row = buildList {
        add(index.toString())
        // Locale.US keeps a dot as the decimal separator so values never add stray commas to the
        // CSV. At 50 Hz, index 125 is written as 2.500000.
        add(String.format(Locale.US, "%.6f", index.toDouble() / sampleRateHz))
        add(rawSamples[offset].toString())
        add(rawSamples[offset + 1].toString())
        add(rawSamples[offset + 2].toString())
        add(rawSamples[offset + 3].toString())
        add(rawSamples[offset + 4].toString())
        add(rawSamples[offset + 5].toString())
        for (signalName in SIGNAL_COLUMNS) {
          // A signal name absent from the map is written as 0.000000 rather than left empty, so
          // every row keeps the header's column count.
          val value = derivedSignals[signalName]?.get(index) ?: 0f
          add(String.format(Locale.US, "%.6f", value))
        }
      }
      writer.appendLine(row.joinToString(","))
    }

    return writer.toString()
  }

  private fun buildLabelsJson(session: SessionRecord): String {
    val root = JSONObject()
      .put("format_version", EXPORT_FORMAT_VERSION)
      .put("generated_at", nowIsoString())
      .put("session", buildSessionMetadata(session))
      .put(
        "raw_csv",
        JSONObject()
          .put("filename", RAW_CSV_FILENAME)
          .put("columns", JSONArray(RAW_CSV_COLUMNS))
          .put("time_seconds_definition", "sample_index / sample_rate_hz")
          .put(
            "raw_sensor_units",
            JSONObject()
              .put("ax_mg", "mg")
              .put("ay_mg", "mg")
              .put("az_mg", "mg")
              .put("gx_dps_x10", "0.1 dps")
              .put("gy_dps_x10", "0.1 dps")
              .put("gz_dps_x10", "0.1 dps"),
          )
          .put("derived_signal_version", "adaptive_tilt_v2")
          .put(
            "signal_columns",
            JSONArray().apply {
              // The names come from the catalog's own keys, so getValue finds an entry for each
              // one.
              SIGNAL_COLUMNS.forEach { name ->
                val info = SignalCatalog.signals.getValue(name)
                put(
                  JSONObject()
                    .put("name", name)
                    .put("unit", info.unit)
                    .put("label", info.label)
                    .put("group", info.group),
                )
              }
            },
          ),
      )
      .put(
        "labeling_policy",
        JSONObject()
          .put("manual_positive_label", "stroke")
          .put("default_unlabeled_classification", "normal-daily-behavior")
          .put("review_coverage", "complete-by-default")
          .put(
            "notes",
            JSONArray()
              .put("All stroke segments are expected to be labeled manually.")
              .put("Any range without a stroke label is treated as normal daily behavior."),
          ),
      )
      .put(
        "labels",
        JSONArray().apply {
          // Labels are written in order of start sample. Because sortedBy is stable, ties keep
          // their stored order.
          session.labels
            .sortedBy { it.startSample }
            .forEach { put(intervalToExportJson(it, manual = true)) }
        },
      )
      .put(
        "predictions",
        JSONArray().apply {
          session.predictions
            .sortedBy { it.startSample }
            .forEach { put(intervalToExportJson(it, manual = false)) }
        },
      )

    // The JSON is pretty-printed with two-space indentation.
    return root.toString(2)
  }

  private fun buildSessionMetadata(session: SessionRecord): JSONObject {
    return JSONObject()
      .put("id", session.id)
      .put("session_name", session.deviceName)
      .put("source", session.source)
      .put("status", session.status)
      .put("sample_rate_hz", session.sampleRateHz)
      .put("total_samples", session.totalSamples)
      .put("duration_ms", session.durationMs)
      .put("started_at", session.startedAt)
      .put("ended_at", session.endedAt)
      .put("notes", session.notes)
      .put("device_address", session.deviceAddress)
      .put("metadata", jsonObjectOrEmpty(session.metadataJson))
  }

  /**
   * Manual labels always export a JSON null score, while predictions carry the record's score.
   */
  private fun intervalToExportJson(record: IntervalRecord, manual: Boolean): JSONObject {
    val metadata = jsonObjectOrEmpty(record.metadataJson)
    return JSONObject()
      .put("id", record.id)
      .put("start_sample", record.startSample)
      .put("end_sample", record.endSample)
      .put("label", record.label)
      .put("reviewer", record.reviewer)
      .put("source", record.source)
      .put("score", if (manual) JSONObject.NULL else record.score)
      .put("metadata", metadata)
      .put("created_at", record.createdAt)
      .put("updated_at", record.updatedAt)
  }

  /**
   * Metadata that does not parse as a JSON object becomes an empty object instead of failing the
   * whole export.
   */
  private fun jsonObjectOrEmpty(encoded: String): JSONObject {
    return runCatching { JSONObject(encoded) }.getOrDefault(JSONObject())
  }

  companion object {
    const val EXPORT_FORMAT_VERSION = "cuealert-session-export/v4"
    const val RAW_CSV_FILENAME = "session_raw.csv"
    const val LABELS_JSON_FILENAME = "session_labels.json"

    private val RAW_SENSOR_COLUMNS =
      listOf(
        "sample_index",
        "time_seconds",
        "ax_mg",
        "ay_mg",
        "az_mg",
        "gx_dps_x10",
        "gy_dps_x10",
        "gz_dps_x10",
      )

    /**
     * This is fixed once, when the companion is initialized, and follows the catalog's key
     * iteration order.
     */
    private val SIGNAL_COLUMNS = SignalCatalog.signals.keys.toList()
    private val RAW_CSV_COLUMNS = RAW_SENSOR_COLUMNS + SIGNAL_COLUMNS
  }
}
