/*
 * Picks the top-level screen from the view model's state and, once setup is finished, draws the
 * main shell: a header with the app name and a connection badge, the selected tab's screen, and a
 * bottom navigation bar. One StrokeViewModel is passed to every screen. The chosen tab lives in
 * its selectedTab flow, so a bar click goes through selectTab and the content follows when the
 * flow emits. Connection phases are turned into badge text and colour here, and phaseLabel gives
 * the module a second wording for the same phases.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.weldalia.monitor.data.BandConnectionPhase
import com.weldalia.monitor.i18n.AppStrings
import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.ui.theme.Accent
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.Primary
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.TextPrimary
import com.weldalia.monitor.ui.theme.Warning
import com.weldalia.monitor.viewmodel.StrokeViewModel

/**
 * The app's root: the pairing flow while no band is bound, then the bind-success and consent
 * pages, then the shell with its four tabs.
 */
@Composable
fun WeldaLiaApp(viewModel: StrokeViewModel = viewModel()) {
    val preferences by viewModel.productPreferences.collectAsState()
    val bindReadyDeviceId by viewModel.bindReadyDeviceId.collectAsState()
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
        // The delegated state can't be smart-cast, so the value is copied to a local, which lets
        // BindSuccessScreen receive a non-null id.
        val readyId = bindReadyDeviceId
        // Branch order sets the setup sequence: pairing comes first, then the bind-success page
        // while a ready id is set, then consent. For example, a bound device with a pending id
        // shows BindSuccessScreen even if consent was never asked.
        when {
            !preferences.hasBoundDevice -> PairingScreen(viewModel)
            readyId != null -> BindSuccessScreen(viewModel, readyId)
            !preferences.usageConsentAsked -> ConsentScreen(viewModel)
            else -> AppShell(viewModel)
        }
    }
}

@Composable
private fun AppShell(viewModel: StrokeViewModel) {
    val strings = LocalStrings
    val selectedTab by viewModel.selectedTab.collectAsState()
    val bandState by viewModel.bandState.collectAsState()
    // The list order fixes each tab's index, and the index is what selectedTab holds. It has to
    // match the when below: 0 is dashboard, 1 history, 2 analysis, 3 settings.
    val tabs = listOf(
        TabBarItem(strings.tabDashboard, strings.tabDashboardIcon, Icons.Filled.Home),
        TabBarItem(strings.tabHistory, strings.tabHistoryIcon, Icons.AutoMirrored.Filled.List),
        TabBarItem(strings.tabAnalysis, strings.tabAnalysisIcon, Icons.Filled.Star),
        TabBarItem(strings.tabSettings, strings.tabSettingsIcon, Icons.Filled.Settings),
    )
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title column take all the free width, which pushes the badge to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(strings.appName, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text(strings.appSubtitle, color = TextMuted, fontSize = 12.sp)
            }
            ConnectionBadge(strings, bandState.phase)
        }
        // Weighted so the tab content fills the height left between the header and the navigation
        // bar.
        Box(Modifier.weight(1f)) {
            // Any index other than 0 to 2, including out-of-range values, shows SettingsScreen.
            when (selectedTab) {
                0 -> DashboardScreen(viewModel)
                1 -> HistoryScreen(viewModel)
                2 -> AnalysisScreen(viewModel)
                else -> SettingsScreen(viewModel)
            }
        }
        NavigationBar {
            // A tab is highlighted only when its index equals the collected selectedTab, so the
            // bar changes only after the view model emits the new value.
            tabs.forEachIndexed { index, tab ->
                NavigationBarItem(
                    selected = index == selectedTab,
                    onClick = { viewModel.selectTab(index) },
                    icon = { Icon(tab.icon, contentDescription = tab.iconDescription) },
                    label = { Text(tab.title) },
                )
            }
        }
    }
}

@Composable
private fun ConnectionBadge(strings: AppStrings, phase: BandConnectionPhase) {
    // The when is exhaustive over the enum, so a new phase won't compile until it gets a label and
    // colour. Connected uses Primary, the four in-progress phases share Accent, ERROR uses Danger
    // and DISCONNECTED uses Warning.
    val (label, color) = when (phase) {
        BandConnectionPhase.CONNECTED -> strings.connectionBadgeConnected to Primary
        BandConnectionPhase.SCANNING -> strings.connectionBadgeScanning to Accent
        BandConnectionPhase.CONNECTING -> strings.connectionBadgeConnecting to Accent
        BandConnectionPhase.DISCOVERING -> strings.connectionBadgeDiscovering to Accent
        BandConnectionPhase.SUBSCRIBING -> strings.connectionBadgeSubscribing to Accent
        BandConnectionPhase.ERROR -> strings.connectionBadgeError to Danger
        BandConnectionPhase.DISCONNECTED -> strings.connectionBadgeDisconnected to Warning
    }
    // White text on a rounded pill of the phase colour. The background is applied before the
    // padding, so the colour covers the padded area.
    Text(
        text = label,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.background(color, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/**
 * Maps each phase to the phase* strings, a separate set from the connectionBadge* strings the
 * badge uses. It is exhaustive in the same way, with no fallback.
 */
internal fun phaseLabel(strings: AppStrings, phase: BandConnectionPhase): String = when (phase) {
    BandConnectionPhase.DISCONNECTED -> strings.phaseDisconnected
    BandConnectionPhase.SCANNING -> strings.phaseScanning
    BandConnectionPhase.CONNECTING -> strings.phaseConnecting
    BandConnectionPhase.DISCOVERING -> strings.phaseDiscoveringServices
    BandConnectionPhase.SUBSCRIBING -> strings.phaseSubscribing
    BandConnectionPhase.CONNECTED -> strings.phaseConnected
    BandConnectionPhase.ERROR -> strings.phaseError
}
