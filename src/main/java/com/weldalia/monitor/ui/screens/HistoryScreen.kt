package com.weldalia.monitor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.ui.components.EmptyHistoryPlaceholder
import com.weldalia.monitor.ui.components.PageWatermarkIcon
import com.weldalia.monitor.ui.components.StrokeHistoryItem
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.TextPrimary
import com.weldalia.monitor.viewmodel.StrokeViewModel

@Composable
internal fun HistoryScreen(viewModel: StrokeViewModel) {
    val strings = LocalStrings
    val history by viewModel.strokeHistory.collectAsState()
    val clearHistory = remember(viewModel) { ClearHistoryAction(viewModel) }
    Box(Modifier.fillMaxSize()) {
        PageWatermarkIcon(Icons.AutoMirrored.Filled.List, strings.tabHistoryIcon, modifier = Modifier.align(Alignment.TopEnd))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(strings.strokeHistory, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(strings.strokesRecorded(history.size), color = TextMuted, fontSize = 12.sp)
                        Text(strings.avgLabel(viewModel.getAverageStraightness()), color = TextMuted, fontSize = 12.sp)
                    }
                    if (history.isNotEmpty()) {
                        OutlinedButton(onClick = clearHistory) { Text(strings.clearHistoryAction, color = Danger) }
                    }
                }
            }
            if (history.isEmpty()) {
                item { EmptyHistoryPlaceholder() }
            } else {
                itemsIndexed(history, key = { _, stroke -> stroke.id to stroke.eventSequence }) { index, stroke ->
                    StrokeHistoryItem(stroke = stroke, index = index, count = history.size)
                }
            }
        }
    }
}
