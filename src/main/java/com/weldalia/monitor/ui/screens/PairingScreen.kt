package com.weldalia.monitor.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.qr.DeviceQrCaptureActivity
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.DarkCardBorder
import com.weldalia.monitor.ui.theme.DarkSurface
import com.weldalia.monitor.ui.theme.Primary
import com.weldalia.monitor.ui.theme.PrimaryDim
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.TextPrimary
import com.weldalia.monitor.viewmodel.StrokeViewModel
import kotlinx.coroutines.launch

/**
 * Pairing: scan nearby bands, pick one, give its device id (typed, or the product card's QR code)
 * and pair.
 */
@Composable
internal fun PairingScreen(viewModel: StrokeViewModel) {
    val strings = LocalStrings
    val devices by viewModel.pairableDevices.collectAsState()
    val scanState by viewModel.pairingScanState.collectAsState()
    val scope = rememberCoroutineScope()
    val withBluetooth = rememberPermissionGate(bluetoothPermissions)
    var selectedAddress by rememberSaveable { mutableStateOf<String?>(null) }
    var deviceId by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var pairing by remember { mutableStateOf(false) }

    fun pair(id: String) {
        pairing = true
        scope.launch {
            error = viewModel.pairSelectedDevice(selectedAddress.orEmpty(), id)
            pairing = false
        }
    }

    // The QR code's text takes the same path as a typed device id.
    val qrScanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents?.trim().orEmpty()
        if (contents.isBlank()) {
            error = if (result.originalIntent != null) strings.qrInvalidDeviceId else null
        } else {
            deviceId = contents
            pair(contents)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(strings.bindTitle, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        SectionCard {
            Text(strings.bindStep1, color = TextPrimary, fontSize = 13.sp)
            Text(strings.bindStep2, color = TextPrimary, fontSize = 13.sp)
            Text(strings.bindBeforePairing, color = TextMuted, fontSize = 12.sp)
        }
        Button(
            onClick = { withBluetooth { viewModel.scanPairableDevices() } },
            enabled = !scanState.isScanning,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (scanState.isScanning) strings.scanningNearbyDevices else strings.scanNearbyDevices)
        }
        scanState.lastError?.let { Text(it, color = Danger, fontSize = 12.sp) }
        SectionCard(strings.nearbyDevices) {
            if (devices.isEmpty()) {
                Text(if (scanState.isScanning) strings.scanningNearbyCueAlert else strings.noNearbyDevicesListed, color = TextMuted, fontSize = 12.sp)
            }
            devices.forEach { device ->
                val selected = device.address == selectedAddress
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (selected) PrimaryDim else DarkSurface, RoundedCornerShape(12.dp))
                        .border(1.dp, if (selected) Primary else DarkCardBorder, RoundedCornerShape(12.dp))
                        .clickable { selectedAddress = device.address }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(device.advertisedName.ifBlank { device.name }, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(device.address, color = TextMuted, fontSize = 11.sp)
                        Text(strings.signalStrength(device.rssi), color = TextMuted, fontSize = 11.sp)
                    }
                    Text(if (selected) strings.selectedBadge else strings.tapToPair, color = if (selected) Primary else TextMuted, fontSize = 12.sp)
                }
            }
            selectedAddress?.let { Text(strings.selectedAddress(it), color = TextMuted, fontSize = 12.sp) }
        }
        OutlinedButton(
            onClick = {
                qrScanner.launch(
                    ScanOptions()
                        .setCaptureActivity(DeviceQrCaptureActivity::class.java)
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt(strings.scanQrPrompt)
                        .setBeepEnabled(false),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(strings.scanQr)
        }
        Text(strings.manualDeviceIdHint, color = TextMuted, fontSize = 12.sp)
        OutlinedTextField(
            value = deviceId,
            onValueChange = { deviceId = it },
            label = { Text(strings.deviceIdLabel) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { pair(deviceId) }, enabled = !pairing, modifier = Modifier.fillMaxWidth()) {
            Text(strings.pairSelectedDevice)
        }
        error?.let { Text(it, color = Danger, fontSize = 13.sp) }
        if (pairing) {
            SectionCard(strings.pairingInProgressTitle) {
                Text(strings.pairingInProgressDescription, color = TextPrimary, fontSize = 13.sp)
                Text(strings.pairingInProgressTip, color = TextMuted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun BindSuccessScreen(viewModel: StrokeViewModel, deviceId: String) {
    val strings = LocalStrings
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(strings.bindSuccessTitle, color = Primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(strings.bindSuccessDescription, color = TextPrimary, fontSize = 14.sp)
        Text(strings.bindSuccessDeviceId(deviceId), color = TextMuted, fontSize = 13.sp)
        Button(onClick = viewModel::confirmBindingSuccess, modifier = Modifier.fillMaxWidth()) {
            Text(strings.continueAction)
        }
    }
}

@Composable
internal fun ConsentScreen(viewModel: StrokeViewModel) {
    val strings = LocalStrings
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(strings.consentTitle, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(strings.consentDescription, color = TextPrimary, fontSize = 14.sp)
        Text(strings.consentCoreServicesNote, color = TextMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { viewModel.setUsageTrackingConsent(false) }, modifier = Modifier.weight(1f)) {
                Text(strings.notNow)
            }
            Button(onClick = { viewModel.setUsageTrackingConsent(true) }, modifier = Modifier.weight(1f)) {
                Text(strings.allow)
            }
        }
    }
}
