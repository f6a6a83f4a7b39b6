package com.weldalia.monitor.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldalia.monitor.data.BandConnectionPhase
import com.weldalia.monitor.i18n.AppStrings
import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.ui.components.BiasIndicator
import com.weldalia.monitor.ui.components.PageWatermarkIcon
import com.weldalia.monitor.ui.components.StatsColumn
import com.weldalia.monitor.ui.components.StrokeGauge
import com.weldalia.monitor.ui.components.StrokeHistoryList
import com.weldalia.monitor.ui.components.StrokeProfileChartCard
import com.weldalia.monitor.ui.theme.Accent
import com.weldalia.monitor.ui.theme.BiasLeft
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.DarkCardBorder
import com.weldalia.monitor.ui.theme.DarkSurfaceLight
import com.weldalia.monitor.ui.theme.Primary
import com.weldalia.monitor.ui.theme.PrimaryDim
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.TextPrimary
import com.weldalia.monitor.ui.theme.Warning
import com.weldalia.monitor.viewmodel.StrokeViewModel
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
internal fun DashboardScreen(viewModel: StrokeViewModel) {
    val strings = LocalStrings
    val bandState by viewModel.bandState.collectAsState()
    val telemetry by viewModel.telemetry.collectAsState()
    val currentStroke by viewModel.currentStroke.collectAsState()
    val history by viewModel.strokeHistory.collectAsState()
    val preferences by viewModel.productPreferences.collectAsState()
    val withBluetooth = rememberPermissionGate(bluetoothPermissions)
    val saveBiasRange = remember(viewModel) { SaveDashboardBiasDisplayRangeAction(viewModel) }
    var biasRange by remember(preferences.biasDisplayMaxDeg) { mutableFloatStateOf(preferences.biasDisplayMaxDeg) }

    Box(Modifier.fillMaxSize()) {
        PageWatermarkIcon(Icons.Filled.Home, strings.tabDashboardIcon, modifier = Modifier.align(Alignment.TopEnd))
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(strings.liveLink) {
                InfoRow(strings.liveStatusDevice, bandState.deviceName)
                InfoRow(strings.liveStatusPhase, phaseLabel(strings, bandState.phase))
                InfoRow(strings.liveStatusSignal, bandState.signalStrength?.let(strings.signalStrength) ?: "--")
                InfoRow(strings.liveStatusSample, telemetry.sampleIndex.toString())
                InfoRow(strings.liveStatusImu, if (telemetry.imuReady) strings.ready else strings.waiting)
                InfoRow(strings.liveStatusHaptic, if (telemetry.hapticReady) strings.ready else strings.waiting)
                InfoRow(strings.batteryPercent, "${telemetry.batteryPercent}%")
                bandState.lastError?.let { Text(it, color = Danger, fontSize = 12.sp) }
                Button(onClick = { withBluetooth { viewModel.toggleConnection() } }, modifier = Modifier.fillMaxWidth()) {
                    Text(connectActionLabel(strings, bandState.phase))
                }
            }

            val stroke = currentStroke
            if (stroke == null) {
                SectionCard {
                    Text(strings.waitingForStrokeData, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(strings.waitingForNextStrokeEvent, color = TextMuted, fontSize = 12.sp)
                }
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    StrokeGauge(value = stroke.straightness, modifier = Modifier.size(170.dp))
                    StatsColumn(
                        speed = String.format(Locale.US, "%.2f", stroke.speed),
                        acceleration = String.format(Locale.US, "%.2f", stroke.acceleration),
                        isCompact = true,
                        modifier = Modifier.weight(1f),
                    )
                }
                BiasIndicator(biasDeg = stroke.biasDeg, biasClass = stroke.biasClass, maxAbsDeg = preferences.biasDisplayMaxDeg)
                SectionCard {
                    Text("${strings.strokeBias} ±${biasRange.roundToInt()}°", color = TextMuted, fontSize = 12.sp)
                    Slider(
                        value = biasRange,
                        onValueChange = { biasRange = it },
                        onValueChangeFinished = { saveBiasRange(biasRange) },
                        valueRange = 1f..30f,
                    )
                }
                SectionCard(strings.handRotationTitle) {
                    val rotation = stroke.handRotationDeg
                    val side = when {
                        abs(rotation) < 1f -> strings.handRotationNeutral
                        rotation > 0f -> strings.handRotationInternal
                        else -> strings.handRotationExternal
                    }
                    InfoRow(side, strings.handRotationValue(rotation), valueColor = Accent)
                    HandRotationPose(rotation, Modifier.fillMaxWidth().height(120.dp))
                }
                StrokeProfileChartCard(strings.strokeBias, stroke.profile.biasCurveDeg, preferences.biasDisplayMaxDeg, BiasLeft)
                StrokeProfileChartCard(strings.handRotationTitle, stroke.profile.handRotationCurveDeg, preferences.handRotationDisplayMaxDeg, Accent)
                StrokeProfileChartCard(strings.speed, stroke.profile.speedCurveMps, lineColor = Primary)
                StrokeProfileChartCard(strings.accel, stroke.profile.accelerationCurveMps2, lineColor = Warning)
            }

            SectionCard(strings.recentStrokes) {
                if (history.isEmpty()) {
                    Text(strings.noStrokesRecordedYet, color = TextMuted, fontSize = 12.sp)
                } else {
                    StrokeHistoryList(history)
                }
            }
        }
    }
}

internal fun connectActionLabel(strings: AppStrings, phase: BandConnectionPhase): String = when (phase) {
    BandConnectionPhase.SCANNING -> strings.connectActionStopScan
    BandConnectionPhase.CONNECTING, BandConnectionPhase.DISCOVERING, BandConnectionPhase.SUBSCRIBING -> strings.connectActionCancel
    BandConnectionPhase.CONNECTED -> strings.connectActionDisconnect
    BandConnectionPhase.DISCONNECTED, BandConnectionPhase.ERROR -> strings.connectActionConnectBand
}

/**
 * The wrist as a block turned about the forearm by the stroke's hand rotation, in an oblique view.
 * Faces are drawn far to near.
 */
@Composable
private fun HandRotationPose(rotationDeg: Float, modifier: Modifier) {
    Canvas(modifier) {
        val angle = Math.toRadians(rotationDeg.toDouble())
        val cosA = cos(angle).toFloat()
        val sinA = sin(angle).toFloat()
        val scale = size.minDimension / 2.2f
        fun project(point: PosePoint3D): PoseProjection {
            val y = point.y * cosA - point.z * sinA
            val z = point.y * sinA + point.z * cosA
            return PoseProjection(Offset(center.x + (point.x + z * 0.4f) * scale, center.y - (y + z * 0.3f) * scale), z)
        }
        fun corner(x: Int, y: Int, z: Int) = PosePoint3D(x * 1.4f, y * 0.3f, z * 0.6f)
        val faces = listOf(
            PoseFace(listOf(corner(-1, 1, -1), corner(1, 1, -1), corner(1, 1, 1), corner(-1, 1, 1)), Primary, DarkCardBorder),
            PoseFace(listOf(corner(-1, -1, -1), corner(1, -1, -1), corner(1, -1, 1), corner(-1, -1, 1)), PrimaryDim, DarkCardBorder),
            PoseFace(listOf(corner(-1, -1, 1), corner(1, -1, 1), corner(1, 1, 1), corner(-1, 1, 1)), DarkSurfaceLight, DarkCardBorder),
            PoseFace(listOf(corner(-1, -1, -1), corner(1, -1, -1), corner(1, 1, -1), corner(-1, 1, -1)), DarkSurfaceLight, DarkCardBorder),
            PoseFace(listOf(corner(1, -1, -1), corner(1, 1, -1), corner(1, 1, 1), corner(1, -1, 1)), Accent, DarkCardBorder),
            PoseFace(listOf(corner(-1, -1, -1), corner(-1, 1, -1), corner(-1, 1, 1), corner(-1, -1, 1)), Accent, DarkCardBorder),
        )
        faces.map { it to it.points.map(::project) }.sortedWith(PoseDepthComparator()).forEach { (face, projected) ->
            val path = Path().apply {
                moveTo(projected.first().offset.x, projected.first().offset.y)
                projected.drop(1).forEach { lineTo(it.offset.x, it.offset.y) }
                close()
            }
            drawPath(path, face.fill)
            drawPath(path, face.stroke, style = Stroke(width = 1.5.dp.toPx()))
        }
    }
}
