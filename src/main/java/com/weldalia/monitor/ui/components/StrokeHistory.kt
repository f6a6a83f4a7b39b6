/*
 * Renders the stroke history section: a list of recent strokes and a placeholder for when there
 * are none. StrokeHistoryList takes the first `limit` strokes and passes each row its position and
 * the limit. Each row turns these into a fading opacity. Rows take their labels from LocalStrings
 * and their accent color from biasDirectionColor. The placeholder stands apart from the list, and
 * the caller decides which one to show.
 */
package com.weldalia.monitor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.ui.theme.TextDim
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.TextPrimary
import java.time.format.DateTimeFormatter

/**
 * One shared 24-hour hours:minutes:seconds pattern is used for every row's timestamp.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * Single row in the stroke history list:
 * colored bar, direction icon, bias, class, speed and time.
 */
@Composable
fun StrokeHistoryItem(
    stroke: StrokeData,
    index: Int,
    count: Int,
    modifier: Modifier = Modifier
) {
    val strings = LocalStrings
    val biasColor = biasDirectionColor(stroke.direction)
    // Opacity drops linearly from 1 at index 0 toward 0.5 as index nears count; with count 5,
    // index 2 gives 1 - 0.4 × 0.5 = 0.8 and index 4 gives 0.6.
    val opacity = 1f - (index.toFloat() / count) * 0.5f
    val classLabel = biasClassLabel(strings, stroke.biasClass)
    val biasText = "${strings.strokeBias} ${formatBiasDegrees(stroke.biasDeg)}"
    // LEFT maps to L and RIGHT to R; any other direction falls through to C.
    val directionText = when (stroke.direction) {
        BiasDirection.LEFT  -> "L"
        BiasDirection.RIGHT -> "R"
        else                -> "C"
    }

    // Alpha is applied to the whole row, so the bar, icon and texts fade together; only the row at
    // index 0 gets the faint 6% bias-color background, and later rows stay transparent.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(opacity)
            .clip(RoundedCornerShape(12.dp))
            .background(if (index == 0) biasColor.copy(alpha = 0.06f) else Color.Transparent)
            .padding(start = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Colored bar
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(52.dp)
                .background(biasColor, RoundedCornerShape(2.dp))
        )

        // Direction icon
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(biasColor.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The letter shares the bias color with the side bar, and the icon background uses
            // that color at 12% alpha.
            Text(
                text       = directionText,
                color      = biasColor,
                fontSize   = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace
            )
        }

        // Info
        Column(modifier = Modifier.weight(1f)) {
            // The first line is the localized bias label followed by the formatted degree value.
            Text(biasText, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The second line joins the class label and the speed value as given, with m/s
            // appended.
            Text("$classLabel · ${stroke.speed} m/s", color = TextMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }

        // Timestamp
        Text(
            text     = stroke.timestamp.format(timeFormatter),
            color    = TextMuted,
            fontSize = 10.sp,
            modifier = Modifier.padding(end = 10.dp)
        )
    }
}

/**
 * Stroke history list (last N strokes, fading opacity).
 */
@Composable
fun StrokeHistoryList(
    strokes: List<StrokeData>,
    limit: Int = 5,
    modifier: Modifier = Modifier
) {
    Column(
        modifier              = modifier,
        verticalArrangement   = Arrangement.spacedBy(6.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        // Count is always the limit, not the number of rows shown, so fewer strokes fade less:
        // with 2 strokes and limit 5, the second row gets opacity 0.9.
        strokes.take(limit).forEachIndexed { index, data ->
            StrokeHistoryItem(stroke = data, index = index, count = limit)
        }
    }
}

/**
 * Empty state placeholder for the stroke history.
 */
@Composable
fun EmptyHistoryPlaceholder(modifier: Modifier = Modifier) {
    val strings = LocalStrings
    Column(
        modifier              = modifier.fillMaxWidth().padding(vertical = 60.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.CenterHorizontally
    ) {
        // The large emoji sits above two localized lines, a heading in TextDim and a smaller hint
        // in TextMuted.
        Text("🎱", fontSize = 40.sp)
        Spacer(Modifier.height(12.dp))
        Text(strings.noStrokesRecordedYet, color = TextDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(strings.connectBandAndStartPracticing, color = TextMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
