/*
 * Holds the screen state for collecting recordings, browsing stored sessions and reviewing one
 * session, and exposes every piece as a read-only StateFlow backed by a private MutableStateFlow.
 * Collection actions go to the collector manager and report failures through the collector status,
 * while session and label actions go to the session store and report results through the action
 * message. Opening a session computes derived signals once and caches them, and every later change
 * to the signal set, window size or window position redraws both waveforms from that cache. Label
 * edits write to the store, then re-read the session and redraw.
 */
package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldalia.monitor.export.SessionExportBuilder
import com.weldalia.monitor.platform.CollectorStatus
import com.weldalia.monitor.platform.CueAlertAppServices
import com.weldalia.monitor.platform.CueAlertCollectorManager
import com.weldalia.monitor.platform.CueAlertScannedDevice
import com.weldalia.monitor.platform.CueAlertSessionStore
import com.weldalia.monitor.platform.DataLabPage
import com.weldalia.monitor.platform.IntervalRecord
import com.weldalia.monitor.platform.SessionRecord
import com.weldalia.monitor.platform.SessionSummary
import com.weldalia.monitor.platform.WaveformSlice
import com.weldalia.monitor.platform.nowIsoString
import com.weldalia.monitor.signals.DerivedSignalComputer
import com.weldalia.monitor.signals.SignalCatalog
import com.weldalia.monitor.signals.WaveformDownsampler
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Its services come from CueAlertAppServices rather than being built here, so the store and
 * collector state it observes outlive this view model.
 */
class PlatformViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore: CueAlertSessionStore = CueAlertAppServices.sessionStore
    private val collectorManager: CueAlertCollectorManager = CueAlertAppServices.collectorManager
    private val exportBuilder: SessionExportBuilder = CueAlertAppServices.exportBuilder

    private var currentRawSamples: ShortArray = shortArrayOf()
    /**
     * Derived signal arrays keyed by signal name for the open session; the length of the first
     * array is used as the session length in preference to the stored total, and an empty map
     * stops any waveform from being drawn.
     */
    private var currentSignalMap: Map<String, FloatArray> = emptyMap()

    private val _collectorStatus = MutableStateFlow(CollectorStatus())
    val collectorStatus: StateFlow<CollectorStatus> = _collectorStatus.asStateFlow()

    private val _scanResults = MutableStateFlow<List<CueAlertScannedDevice>>(emptyList())
    val scanResults: StateFlow<List<CueAlertScannedDevice>> = _scanResults.asStateFlow()

    private val _sessions = MutableStateFlow<List<SessionSummary>>(emptyList())
    val sessions: StateFlow<List<SessionSummary>> = _sessions.asStateFlow()

    private val _dataLabPage = MutableStateFlow(DataLabPage.COLLECT)
    val dataLabPage: StateFlow<DataLabPage> = _dataLabPage.asStateFlow()

    private val _selectedDeviceAddress = MutableStateFlow<String?>(null)
    val selectedDeviceAddress: StateFlow<String?> = _selectedDeviceAddress.asStateFlow()

    private val _sessionActionMessage = MutableStateFlow<String?>(null)
    val sessionActionMessage: StateFlow<String?> = _sessionActionMessage.asStateFlow()

    private val _selectedSession = MutableStateFlow<SessionRecord?>(null)
    val selectedSession: StateFlow<SessionRecord?> = _selectedSession.asStateFlow()

    private val _reviewSignals = MutableStateFlow(SignalCatalog.defaultSignals)
    val reviewSignals: StateFlow<List<String>> = _reviewSignals.asStateFlow()

    private val _overviewWaveform = MutableStateFlow<WaveformSlice?>(null)
    val overviewWaveform: StateFlow<WaveformSlice?> = _overviewWaveform.asStateFlow()

    private val _detailWaveform = MutableStateFlow<WaveformSlice?>(null)
    val detailWaveform: StateFlow<WaveformSlice?> = _detailWaveform.asStateFlow()

    private val _detailWindowSeconds = MutableStateFlow(10)
    val detailWindowSeconds: StateFlow<Int> = _detailWindowSeconds.asStateFlow()

    private val _detailRangeStart = MutableStateFlow(0)
    val detailRangeStart: StateFlow<Int> = _detailRangeStart.asStateFlow()

    private val _exportedArchive = MutableStateFlow<File?>(null)
    val exportedArchive: StateFlow<File?> = _exportedArchive.asStateFlow()

    /**
     * Four coroutines start together: three mirror flows from the collector manager and the store,
     * and the fourth asks the store to refresh so the session list fills without any user action.
     */
    init {
        viewModelScope.launch {
            // Local error updates made by the action methods stay in place only until the manager
            // emits its next status, which replaces them.
            collectorManager.status.collect { status -> _collectorStatus.value = status }
        }
        viewModelScope.launch {
            collectorManager.scanResults.collect { results ->
                _scanResults.value = results
                // Keep the current selection while it is still listed, otherwise fall back to the first device.
                if (_selectedDeviceAddress.value == null || results.none { it.address == _selectedDeviceAddress.value }) {
                    _selectedDeviceAddress.value = results.firstOrNull()?.address
                }
            }
        }
        viewModelScope.launch {
            // Clears the open session when it no longer appears in the list, for example after it
            // is deleted elsewhere, so review state never points at a missing session.
            sessionStore.sessions.collect { sessions ->
                _sessions.value = sessions
                val selectedId = _selectedSession.value?.id
                if (selectedId != null && sessions.none { it.id == selectedId }) {
                    _selectedSession.value = null
                    _overviewWaveform.value = null
                    _detailWaveform.value = null
                    currentRawSamples = shortArrayOf()
                    currentSignalMap = emptyMap()
                    _dataLabPage.value = DataLabPage.SESSIONS
                }
            }
        }
        viewModelScope.launch {
            sessionStore.refreshSessions()
        }
    }

    fun selectDataLabPage(page: DataLabPage) {
        _dataLabPage.value = page
    }

    fun selectDevice(address: String?) {
        _selectedDeviceAddress.value = address
    }

    fun clearActionMessage() {
        _sessionActionMessage.value = null
    }

    fun clearExportedArchive() {
        _exportedArchive.value = null
    }

    /**
     * Failures from the collector actions go into the collector status with phase "error", not
     * into the session action message.
     */
    fun scanDevices() {
        viewModelScope.launch {
            runCatching {
                collectorManager.scanDevices()
            }.onFailure { error ->
                _collectorStatus.update { it.copy(phase = "error", lastError = error.message) }
            }
        }
    }

    fun startMockSession(durationSeconds: Int, seed: Int = 7) {
        viewModelScope.launch {
            runCatching {
                collectorManager.startMockSession(durationSeconds, seed)
            }.onSuccess {
                // The list is refreshed explicitly so the new mock session shows on the sessions
                // page that is selected next.
                sessionStore.refreshSessions()
                _sessionActionMessage.value = "Mock session created locally."
                _dataLabPage.value = DataLabPage.SESSIONS
            }.onFailure { error ->
                _collectorStatus.update { it.copy(phase = "error", lastError = error.message) }
            }
        }
    }

    fun startBleCapture() {
        // The target is looked up in the scan results held at the moment of the call; a selected
        // address that is no longer listed counts as no selection.
        val target = _scanResults.value.firstOrNull { it.address == _selectedDeviceAddress.value }
        if (target == null) {
            _collectorStatus.update { it.copy(phase = "error", lastError = "Select a BLE device first.") }
            return
        }
        viewModelScope.launch {
            runCatching {
                collectorManager.startBleCapture(target)
            }.onSuccess {
                _sessionActionMessage.value = "BLE collection started."
            }.onFailure { error ->
                _collectorStatus.update { it.copy(phase = "error", lastError = error.message) }
            }
        }
    }

    /**
     * Runs directly on the caller's thread with no error handling, unlike the other collector
     * actions.
     */
    fun stopCollection() {
        collectorManager.stopCollection()
    }

    fun renameSession(sessionId: String, newName: String) {
        viewModelScope.launch {
            runCatching {
                sessionStore.renameSession(sessionId, newName)
            }.onSuccess { session ->
                if (_selectedSession.value?.id == session.id) {
                    _selectedSession.value = session
                }
                _sessionActionMessage.value = "Session renamed."
            }.onFailure { error ->
                _sessionActionMessage.value = error.message
            }
        }
    }

    fun deleteSession(sessionId: String) {
        viewModelScope.launch {
            runCatching {
                sessionStore.deleteSession(sessionId)
            }.onSuccess {
                if (_selectedSession.value?.id == sessionId) {
                    // Resets the review state at once instead of waiting for the sessions flow to
                    // drop the deleted entry.
                    backToSessions()
                }
                _sessionActionMessage.value = "Session deleted."
            }.onFailure { error ->
                _sessionActionMessage.value = error.message
            }
        }
    }

    fun openSession(sessionId: String) {
        viewModelScope.launch {
            runCatching {
                // A missing session throws, so it ends up in the action message together with load
                // and compute failures.
                val session = sessionStore.getSession(sessionId) ?: throw IllegalArgumentException("Session not found")
                val rawSamples = sessionStore.loadRawSamples(sessionId)
                val derived = DerivedSignalComputer.compute(rawSamples)
                currentRawSamples = rawSamples
                currentSignalMap = derived.values
                _selectedSession.value = session
                // Keeps only the default signals that the computed map contains; if none are
                // present, the first four catalog keys are used instead, in the catalog's key
                // order.
                _reviewSignals.value = SignalCatalog.defaultSignals.filter { it in derived.values }.ifEmpty {
                    SignalCatalog.signals.keys.take(4)
                }
                // The detail window always starts at sample 0 for a newly opened session, while
                // the window length is kept from before.
                _detailRangeStart.value = 0
                _dataLabPage.value = DataLabPage.REVIEW
                reloadWaveforms()
            }.onFailure { error ->
                _sessionActionMessage.value = error.message
            }
        }
    }

    fun backToSessions() {
        _dataLabPage.value = DataLabPage.SESSIONS
        _selectedSession.value = null
        _overviewWaveform.value = null
        _detailWaveform.value = null
        currentRawSamples = shortArrayOf()
        currentSignalMap = emptyMap()
    }

    /**
     * Removing the last selected signal is ignored, so at least one signal always stays selected.
     */
    fun toggleReviewSignal(signalName: String) {
        val next = _reviewSignals.value.toMutableList()
        if (signalName in next) {
            if (next.size == 1) return
            next.remove(signalName)
        } else {
            next.add(signalName)
        }
        _reviewSignals.value = next
        reloadWaveforms()
    }

    fun setDetailWindowSeconds(seconds: Int) {
        // Clamped to 3 to 60 seconds, so a request for 100 becomes 60. The start is then clamped
        // again because a longer window lowers the furthest allowed start.
        _detailWindowSeconds.value = seconds.coerceIn(3, 60)
        val session = _selectedSession.value ?: return
        val maxStart = maxDetailStart(session)
        _detailRangeStart.value = _detailRangeStart.value.coerceIn(0, maxStart)
        reloadWaveforms()
    }

    fun moveDetailWindow(direction: Int) {
        val session = _selectedSession.value ?: return
        // The step is half the window in whole seconds, at least one second, in samples: at 250 Hz
        // a 10 s window moves 5 × 250 = 1250 samples and a 3 s window moves 1 × 250 = 250. The
        // direction multiplies the step, so -1 moves back and 2 moves two steps.
        val step = (session.sampleRateHz * (_detailWindowSeconds.value / 2).coerceAtLeast(1)).coerceAtLeast(session.sampleRateHz)
        val maxStart = maxDetailStart(session)
        _detailRangeStart.value = (_detailRangeStart.value + direction * step).coerceIn(0, maxStart)
        reloadWaveforms()
    }

    fun focusInterval(interval: IntervalRecord) {
        val session = _selectedSession.value ?: return
        val windowSamples = detailWindowSamples(session)
        // Centres the window on the interval: with 250 Hz, a 10 s window of 2500 samples and an
        // interval from 1000 to 3000, the centre is 2000 and the start becomes 2000 - 1250 = 750,
        // then clamped to the allowed range.
        val center = (interval.startSample + interval.endSample) / 2
        _detailRangeStart.value = (center - windowSamples / 2).coerceIn(0, maxDetailStart(session))
        reloadWaveforms()
    }

    /**
     * Every label added here has the fixed label "stroke", reviewer "local-user" and source
     * "manual", with the notes wrapped in a JSON object under the key "notes".
     */
    fun addLabel(startSample: Int, endSample: Int, notes: String = "") {
        val session = _selectedSession.value ?: return
        val (start, end) = normalizeRange(startSample, endSample) ?: run {
            _sessionActionMessage.value = "Selection range is invalid."
            return
        }
        viewModelScope.launch {
            runCatching {
                sessionStore.appendLabel(
                    session.id,
                    IntervalRecord(
                        startSample = start,
                        endSample = end,
                        label = "stroke",
                        reviewer = "local-user",
                        source = "manual",
                        score = null,
                        metadataJson = JSONObject().put("notes", notes).toString(),
                    ),
                )
                // The reload runs inside runCatching, so a reload failure after a successful
                // append still shows as an error message.
                reloadSelectedSession()
            }.onSuccess {
                _sessionActionMessage.value = "Stroke label added."
            }.onFailure { error ->
                _sessionActionMessage.value = error.message
            }
        }
    }

    fun updateLabel(labelId: String, startSample: Int, endSample: Int, notes: String = "") {
        val session = _selectedSession.value ?: return
        // The label is looked up in the cached selected session, not in the store, so it must
        // already have been loaded.
        val label = session.labels.firstOrNull { it.id == labelId } ?: run {
            _sessionActionMessage.value = "Label not found."
            return
        }
        val (start, end) = normalizeRange(startSample, endSample) ?: run {
            _sessionActionMessage.value = "Selection range is invalid."
            return
        }
        viewModelScope.launch {
            runCatching {
                // copy keeps the label's id, label text, source and score, and overwrites the
                // range, reviewer, notes and update time.
                sessionStore.updateLabel(
                    session.id,
                    label.copy(
                        startSample = start,
                        endSample = end,
                        reviewer = "local-user",
                        metadataJson = JSONObject().put("notes", notes).toString(),
                        updatedAt = nowIsoString(),
                    ),
                )
                reloadSelectedSession()
            }.onSuccess {
                _sessionActionMessage.value = "Label updated."
            }.onFailure { error ->
                _sessionActionMessage.value = error.message
            }
        }
    }

    fun deleteLabel(labelId: String) {
        val session = _selectedSession.value ?: return
        viewModelScope.launch {
            runCatching {
                sessionStore.deleteLabel(session.id, labelId)
                reloadSelectedSession()
            }.onSuccess {
                _sessionActionMessage.value = "Label deleted."
            }.onFailure { error ->
                _sessionActionMessage.value = error.message
            }
        }
    }

    fun exportSelectedSession() {
        val session = _selectedSession.value ?: return
        viewModelScope.launch {
            runCatching {
                exportBuilder.buildSessionExportArchive(session.id)
            }.onSuccess { archive ->
                _exportedArchive.value = archive
                _sessionActionMessage.value = "Export archive generated."
            }.onFailure { error ->
                _sessionActionMessage.value = error.message
            }
        }
    }

    /**
     * Throws when the session is gone from the store; every caller runs this inside runCatching,
     * so that becomes the action message.
     */
    private suspend fun reloadSelectedSession() {
        val sessionId = _selectedSession.value?.id ?: return
        val updated = sessionStore.getSession(sessionId) ?: throw IllegalArgumentException("Session not found")
        _selectedSession.value = updated
        reloadWaveforms()
    }

    /**
     * Returns early while no session is open or nothing has been computed, so controls used before
     * opening a session change state without drawing.
     */
    private fun reloadWaveforms() {
        val session = _selectedSession.value ?: return
        if (currentSignalMap.isEmpty()) return
        // Falls back to the default signals if the selection is empty, which toggleReviewSignal
        // alone never leaves it.
        val selected = _reviewSignals.value.ifEmpty { SignalCatalog.defaultSignals }
        val totalSamples = currentSignalMap.values.firstOrNull()?.size ?: session.totalSamples
        if (totalSamples <= 0) {
            _overviewWaveform.value = null
            _detailWaveform.value = null
            return
        }
        // The overview always covers the whole recording in 720 buckets, and the detail view
        // covers only the current window in 420 buckets.
        _overviewWaveform.value = WaveformDownsampler.createSlice(
            sessionId = session.id,
            signalMap = currentSignalMap,
            signals = selected,
            startSample = 0,
            endSample = totalSamples,
            buckets = 720,
        )
        // The end is capped at the session length, so near the end the window can hold fewer
        // samples than its nominal size.
        val detailEnd = (_detailRangeStart.value + detailWindowSamples(session)).coerceAtMost(totalSamples)
        _detailWaveform.value = WaveformDownsampler.createSlice(
            sessionId = session.id,
            signalMap = currentSignalMap,
            signals = selected,
            startSample = _detailRangeStart.value,
            endSample = detailEnd,
            buckets = 420,
        )
    }

    /**
     * Window length in samples, at least one second's worth: a 10 s window at 250 Hz gives 2500.
     */
    private fun detailWindowSamples(session: SessionRecord): Int {
        return (session.sampleRateHz * _detailWindowSeconds.value).coerceAtLeast(session.sampleRateHz)
    }

    /**
     * The last start that still fits a full window: with 5000 samples and a 2500 sample window it
     * is 2500, and a recording shorter than the window gives 0.
     */
    private fun maxDetailStart(session: SessionRecord): Int {
        val totalSamples = currentSignalMap.values.firstOrNull()?.size ?: session.totalSamples
        return (totalSamples - detailWindowSamples(session)).coerceAtLeast(0)
    }

    /**
     * Clamps the start to at least 0 and the end to at most the last sample index, then requires
     * end > start; with 5000 samples, (-10, 9999) becomes (0, 4999), while (300, 300) or a start
     * past the end returns null.
     */
    private fun normalizeRange(startSample: Int, endSample: Int): Pair<Int, Int>? {
        val session = _selectedSession.value ?: return null
        val totalSamples = currentSignalMap.values.firstOrNull()?.size ?: session.totalSamples
        if (totalSamples <= 0) return null
        val normalizedStart = startSample.coerceAtLeast(0)
        val normalizedEnd = endSample.coerceAtMost(totalSamples - 1)
        return if (normalizedEnd > normalizedStart) normalizedStart to normalizedEnd else null
    }
}
