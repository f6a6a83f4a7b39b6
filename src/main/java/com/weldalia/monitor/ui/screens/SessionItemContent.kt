/*
 * Draws one card of a sessions list by looking up a SessionSummary by index and laying out its
 * name, metadata, counts and three action buttons. Open calls the supplied callback directly.
 * Rename and Delete only write the chosen session into the shared mutable states, so any follow-up
 * depends on whatever reads those states.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weldalia.monitor.platform.SessionSummary
import com.weldalia.monitor.ui.theme.Accent
import com.weldalia.monitor.ui.theme.DarkCard
import com.weldalia.monitor.ui.theme.DarkCardBorder
import com.weldalia.monitor.ui.theme.Primary
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.TextPrimary

/**
 * Item content for the sessions list: a card showing one recorded session
 * with open, rename and delete actions.
 */
@Suppress("ktlint:standard:function-naming")
class SessionItemContent(
    private val items: List<SessionSummary>,
    private val onOpenSession: (SessionSummary) -> Unit,
    private val renameText: MutableState<String>,
    private val pendingRename: MutableState<SessionSummary?>,
    private val pendingDelete: MutableState<SessionSummary?>,
) {
    /**
     * Invoked once per list position, and the item is picked only by index into items, so the
     * positions shown must match the size and order of items.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        val session = items[index]
        // Background and border use the same 18.dp rounded shape, so the fill and the 1.dp outline
        // share corners. Padding is applied last, so it insets the content inside the border.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(DarkCard, RoundedCornerShape(18.dp))
                    .border(1.dp, DarkCardBorder, RoundedCornerShape(18.dp))
                    .padding(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column all width left over after the sample count, which
                // keeps the count at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = session.deviceName,
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Source, status and the text formatted from durationMs are joined by " | " on
                    // one muted line.
                    Text(
                        text = "${session.source} | ${session.status} | ${session.durationMs.formatDuration()}",
                        color = TextMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                Text(
                    text = "${session.totalSamples} samples",
                    color = Accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Each row pairs a fixed label with a value. Counts are converted with toString, so a
            // count of 0 shows as "0".
            DataLabStatusRow("Started", session.startedAt)
            DataLabStatusRow("Predictions", session.predictionCount.toString())
            DataLabStatusRow("Labels", session.labelCount.toString())
            DataLabStatusRow("Raw chunks", session.rawChunkCount.toString())
            Spacer(modifier = Modifier.height(12.dp))
            // Each of the three buttons has weight(1f), so they split the width left after the two
            // 10.dp gaps equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The lambda is remembered with the callback and session as keys. A new one is
                // built only when either changes, so Open always targets the session this card
                // currently shows.
                Button(
                    onClick = remember(onOpenSession, session) { { onOpenSession(session) } },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Primary),
                ) {
                    Text("Open")
                }
                OutlinedButton(
                    onClick =
                        remember(session, renameText) {
                            {
                                // Both states are set in the same click. pendingRename names the
                                // session, and renameText starts from its current deviceName, so
                                // for a session named "Rig A" the text state becomes "Rig A".
                                pendingRename.value = session
                                renameText.value = session.deviceName
                            }
                        },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text("Rename")
                }
                // Delete only records the session in pendingDelete and removes nothing itself.
                OutlinedButton(
                    onClick = remember(session) { { pendingDelete.value = session } },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text("Delete")
                }
            }
        }
    }
}
