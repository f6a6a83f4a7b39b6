package com.weldalia.monitor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.viewmodel.StrokeViewModel

/**
 * Tools for development and service: the band's diagnostic log, the LED, the service URL and the
 * user name.
 */
@Composable
internal fun DevelopScreen(viewModel: StrokeViewModel, onBack: () -> Unit) {
    val strings = LocalStrings
    val preferences by viewModel.productPreferences.collectAsState()
    val led by viewModel.ledState.collectAsState()
    var serviceUrl by remember(preferences.serviceBaseUrl) { mutableStateOf(preferences.serviceBaseUrl) }
    var userName by remember(preferences.userProfile.userName) { mutableStateOf(preferences.userProfile.userName) }
    var red by remember { mutableIntStateOf(led.red) }
    var green by remember { mutableIntStateOf(led.green) }
    var blue by remember { mutableIntStateOf(led.blue) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedButton(onClick = onBack, content = DataLabLabels.backButton)
        SectionCard("Band") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::clearDeviceDiagnosticLog, content = DevelopLabels.clearLogButton)
                OutlinedButton(onClick = viewModel::setLedAuto, content = DevelopLabels.restoreAutoButton)
            }
            InfoRow("LED", if (led.manualEnabled) "manual ${led.red}/${led.green}/${led.blue}" else "auto")
            LabeledSlider("R", red, 0..255) { red = it }
            LabeledSlider("G", green, 0..255) { green = it }
            LabeledSlider("B", blue, 0..255) { blue = it }
            Button(onClick = { viewModel.setLedManual(red, green, blue) }, modifier = Modifier.fillMaxWidth()) {
                Text("LED", color = Color.White)
            }
        }
        SectionCard("Service") {
            OutlinedTextField(serviceUrl, { serviceUrl = it }, Modifier.fillMaxWidth(), label = { Text("Service URL") }, singleLine = true)
            Button(onClick = { viewModel.saveServiceBaseUrl(serviceUrl) }, modifier = Modifier.fillMaxWidth()) { Text(strings.save) }
            InfoRow("User", preferences.userProfile.userId)
            OutlinedTextField(userName, { userName = it }, Modifier.fillMaxWidth(), label = { Text("User name") }, singleLine = true)
            Button(onClick = { viewModel.updateUserName(userName) }, modifier = Modifier.fillMaxWidth()) { Text(strings.save) }
        }
    }
}
