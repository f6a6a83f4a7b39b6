package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.export.SessionExportBuilder
import com.weldalia.monitor.freshAppServices
import com.weldalia.monitor.grantBluetooth
import com.weldalia.monitor.platform.DataLabPage
import com.weldalia.monitor.platform.SessionSummary
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.testApp
import com.weldalia.monitor.waitFor
import java.util.Locale
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLabFlowTest {
    private lateinit var viewModel: PlatformViewModel

    @Before
    fun setUp() {
        freshAppServices()
        viewModel = PlatformViewModel(testApp)
    }

    @After
    fun restoreLocale() {
        // The default Locale is JVM-wide; the export test switches it to German, and this puts it
        // back so later tests are not affected.
        Locale.setDefault(Locale.US)
    }

    /** Generates a mock session through the view model and returns its new list entry. */
    private fun generate(seconds: Int): SessionSummary {
        // The ids present before generating let the new session be found by difference rather than
        // by its position in the list.
        val before = viewModel.sessions.value.map { it.id }.toSet()
        // Clears the last message, so the wait below cannot match the same text left over from an
        // earlier generation.
        viewModel.clearActionMessage()
        viewModel.startMockSession(seconds)
        waitFor { viewModel.sessionActionMessage.value == "Mock session created locally." }
        return viewModel.sessions.value.first { it.id !in before }
    }

    private fun openGenerated(seconds: Int): SessionSummary {
        val session = generate(seconds)
        viewModel.openSession(session.id)
        // The detail waveform is awaited as well, since callers read it right after opening.
        waitFor { viewModel.selectedSession.value?.id == session.id && viewModel.detailWaveform.value != null }
        return session
    }

    @Test
    fun mockSessionIsGeneratedStoredAndListed() {
        val session = generate(10)
        assertEquals("mock", session.source)
        // 10 s at 200 Hz gives 2000 samples, and the collector status reports the same completed
        // count.
        assertEquals(2000, session.totalSamples)
        assertEquals(10_000, session.durationMs)
        assertTrue(session.predictionCount > 0)
        assertEquals(DataLabPage.SESSIONS, viewModel.dataLabPage.value)
        assertEquals("completed", viewModel.collectorStatus.value.phase)
        assertEquals(2000, viewModel.collectorStatus.value.collectedSamples)
    }

    @Test
    fun shortMockSessionStillCompletes() {
        val session = generate(3)
        // A 3 s session still completes, with 600 samples, but yields no predictions.
        assertEquals(600, session.totalSamples)
        assertEquals(0, session.predictionCount)
    }

    @Test
    fun sessionIsRenamedAndDeleted() {
        val session = generate(5)
        // Spaces around the new name are trimmed before it is stored.
        viewModel.renameSession(session.id, "  Break practice  ")
        waitFor { viewModel.sessions.value.any { it.id == session.id && it.deviceName == "Break practice" } }
        viewModel.clearActionMessage()
        // A blank name is refused: a message is set and the earlier name stays.
        viewModel.renameSession(session.id, "   ")
        waitFor { viewModel.sessionActionMessage.value != null }
        assertEquals("Break practice", viewModel.sessions.value.first { it.id == session.id }.deviceName)

        viewModel.deleteSession(session.id)
        waitFor { viewModel.sessions.value.none { it.id == session.id } }
        assertEquals("Session deleted.", viewModel.sessionActionMessage.value)
    }

    @Test
    fun labelsAreAddedUpdatedDeletedAndReviewWindowsMove() {
        val session = openGenerated(30)
        // Opening a session switches the page to review.
        assertEquals(DataLabPage.REVIEW, viewModel.dataLabPage.value)
        val overview = viewModel.overviewWaveform.value!!
        assertEquals(0, overview.startSample)
        // The overview spans all 6000 samples of the 30 s session and carries exactly the selected
        // review signals.
        assertEquals(6000, overview.endSample)
        assertEquals(viewModel.reviewSignals.value.toSet(), overview.signals.keys)
        val detail = viewModel.detailWaveform.value!!
        // The detail window starts at 10 s, covering samples 0 until 2000.
        assertEquals(0 until 2000, detail.startSample until detail.endSample)

        viewModel.moveDetailWindow(1)
        // One step moves the window by 1000 samples, half its width.
        assertEquals(1000, viewModel.detailWaveform.value!!.startSample)
        viewModel.moveDetailWindow(10)
        // Ten steps would reach 10000, but the start stops at 4000, the last place where a
        // 2000-sample window still fits in 6000.
        assertEquals(4000, viewModel.detailRangeStart.value)
        viewModel.setDetailWindowSeconds(100)
        // A 100 s request is held to 60 s, and the start returns to 0.
        assertEquals(60, viewModel.detailWindowSeconds.value)
        assertEquals(0, viewModel.detailRangeStart.value)
        viewModel.setDetailWindowSeconds(10)
        // Toggling a signal that is not shown adds it to the detail waveform.
        viewModel.toggleReviewSignal("gx_dps")
        assertTrue("gx_dps" in viewModel.detailWaveform.value!!.signals.keys)

        viewModel.addLabel(4000, 4400, "first")
        waitFor { viewModel.selectedSession.value!!.labels.size == 1 }
        val label = viewModel.selectedSession.value!!.labels.single()
        // With no label name given, the interval is stored as "stroke" by "local-user", and the
        // note goes into its metadata JSON under "notes".
        assertEquals("stroke" to "local-user", label.label to label.reviewer)
        assertEquals("first", JSONObject(label.metadataJson).getString("notes"))
        viewModel.focusInterval(label)
        // Focusing centres the 10 s window on the label: the midpoint 4200 minus half the window
        // (1000) gives 3200.
        assertEquals(3200, viewModel.detailRangeStart.value)

        viewModel.updateLabel(label.id, -50, 9000, "wide")
        waitFor { viewModel.selectedSession.value!!.labels.single().updatedAt != null }
        val updated = viewModel.selectedSession.value!!.labels.single()
        // An update to -50..9000 is clamped to the session's sample indices, 0..5999. A non-null
        // updatedAt marks that the update has landed.
        assertEquals(0 to 5999, updated.startSample to updated.endSample)

        viewModel.addLabel(500, 500)
        // A zero-length range such as 500..500 is refused with a message.
        waitFor { viewModel.sessionActionMessage.value == "Selection range is invalid." }

        viewModel.deleteLabel(label.id)
        waitFor { viewModel.selectedSession.value!!.labels.isEmpty() }
        // The session list's label count follows the deletion back to zero.
        assertEquals(0, viewModel.sessions.value.first { it.id == session.id }.labelCount)
    }

    @Test
    fun exportedZipHoldsCsvRowsAndLabelsJson() {
        // German formats decimals with a comma; the expected "1.250000" and the equal column
        // counts show the CSV keeps a decimal point and comma separators regardless.
        Locale.setDefault(Locale.GERMANY)
        val session = openGenerated(5)
        viewModel.addLabel(200, 400, "export me")
        waitFor { viewModel.selectedSession.value!!.labels.size == 1 }
        viewModel.exportSelectedSession()
        waitFor { viewModel.exportedArchive.value != null }

        ZipFile(viewModel.exportedArchive.value!!).use { zip ->
            val csv = zip.getInputStream(zip.getEntry(SessionExportBuilder.RAW_CSV_FILENAME)).reader().readLines()
            // One header line plus one row per sample: 5 s gives 1000 rows.
            assertEquals(1 + 1000, csv.size)
            val header = csv.first().split(",")
            assertEquals("sample_index", header.first())
            // Index 251 is sample 250 because index 0 holds the header; its second column,
            // 1.250000, equals 250 / 200.
            val row = csv[251].split(",")
            assertEquals(header.size, row.size)
            assertEquals("250", row[0])
            assertEquals("1.250000", row[1])

            val json = JSONObject(zip.getInputStream(zip.getEntry(SessionExportBuilder.LABELS_JSON_FILENAME)).reader().readText())
            assertEquals(SessionExportBuilder.EXPORT_FORMAT_VERSION, json.getString("format_version"))
            assertEquals(session.id, json.getJSONObject("session").getString("id"))
            val label = json.getJSONArray("labels").getJSONObject(0)
            assertEquals(200, label.getInt("start_sample"))
            // A label added by hand exports a null score.
            assertTrue(label.isNull("score"))
            assertEquals("export me", label.getJSONObject("metadata").getString("notes"))
            assertEquals(session.predictionCount, json.getJSONArray("predictions").length())
        }
    }

    @Test
    fun deletingTheOpenSessionLeavesReview() {
        val session = openGenerated(5)
        viewModel.deleteSession(session.id)
        waitFor { viewModel.selectedSession.value == null }
        // Deleting the session under review clears the selection and the detail waveform and
        // returns to the sessions page.
        assertEquals(DataLabPage.SESSIONS, viewModel.dataLabPage.value)
        assertNull(viewModel.detailWaveform.value)
        assertNotNull(viewModel.sessionActionMessage.value)
    }

    @Test
    fun captureFromTheCollectorBandRecordsASessionThatExports() {
        grantBluetooth()
        // This band belongs to this test alone, so it is shut down in the finally block rather
        // than by an @After method.
        val band = StandInBand(name = "CueAlert Collector")
        try {
            viewModel.scanDevices()
            waitFor {  viewModel.scanResults.value.any { it.address == band.address } && viewModel.collectorStatus.value.phase == "idle" }
            // The scan is expected to select the collector band by itself, with no explicit
            // selection call.
            assertEquals(band.address, viewModel.selectedDeviceAddress.value)
            viewModel.startBleCapture()
            // Waiting for at least 400 collected samples before sending the stroke is what lets
            // the check below expect its machine event to end at sample 399 or later.
            waitFor { viewModel.collectorStatus.value.rawStreamEnabled && viewModel.collectorStatus.value.collectedSamples >= 400 }
            assertEquals("CueAlert Collector", viewModel.collectorStatus.value.deviceName)
            band.stroke(biasDeg = 1.5f)
            waitFor { viewModel.collectorStatus.value.machineEvents == 1 }
            viewModel.stopCollection()
            waitFor { viewModel.collectorStatus.value.phase == "completed" }

            val session = viewModel.sessions.value.first { it.id == viewModel.collectorStatus.value.sessionId }
            assertEquals("ble-live" to "completed", session.source to session.status)
            // No samples may be lost between the band and the stored session.
            assertEquals(0, viewModel.collectorStatus.value.droppedSamples)
            assertEquals(1, session.predictionCount)
            viewModel.openSession(session.id)
            waitFor { viewModel.selectedSession.value?.id == session.id }
            val machineEvent = viewModel.selectedSession.value!!.predictions.single()
            assertTrue(machineEvent.endSample in 399 until session.totalSamples)
            viewModel.exportSelectedSession()
            waitFor { viewModel.exportedArchive.value != null }
            ZipFile(viewModel.exportedArchive.value!!).use { zip ->
                val rows = zip.getInputStream(zip.getEntry(SessionExportBuilder.RAW_CSV_FILENAME)).reader().readLines()
                // The exported CSV holds every captured sample plus the header.
                assertEquals(session.totalSamples + 1, rows.size)
            }
        } finally {
            band.shutdown()
        }
    }
}
