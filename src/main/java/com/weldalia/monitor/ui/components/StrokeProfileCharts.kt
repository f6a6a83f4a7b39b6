/*
 * Draws a small line chart of a list of floats in Compose. The card adds a title above the panel,
 * and the panel shows a muted message for an empty list or else hands the list to the canvas
 * chart, which does all scaling and drawing. The chart takes the data's min and max, may widen
 * them to a symmetric ±limit, pads that range, and picks round tick values. It then maps each
 * point linearly into the plot area left after the margins. Label width, measured with an Android
 * Paint, sets the left margin before anything is drawn.
 */
package com.weldalia.monitor.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldalia.monitor.ui.theme.DarkCardBorder
import com.weldalia.monitor.ui.theme.DarkSurface
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.TextPrimary
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Fixes the chart height at 140dp and passes fixedLimit through unchanged to the panel.
 */
@Composable
fun StrokeProfileChartCard(
    title: String,
    values: List<Float>,
    fixedLimit: Float? = null,
    lineColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DarkSurface.copy(alpha = 0.72f), RoundedCornerShape(16.dp))
            .border(1.dp, DarkCardBorder, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = title,
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        StrokeProfileChartPanel(
            values = values,
            lineColor = lineColor,
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp),
            fixedLimit = fixedLimit
        )
    }
}

@Composable
fun StrokeProfileChartPanel(
    values: List<Float>,
    lineColor: Color,
    modifier: Modifier = Modifier,
    fixedLimit: Float? = null,
    emptyMessage: String = "No stroke-local curve available"
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Checking for an empty list here means the canvas is never composed without data, though
        // the chart also returns early on its own.
        if (values.isEmpty()) {
            Text(
                emptyMessage,
                color = TextMuted,
                fontSize = 11.sp
            )
        } else {
            StrokeProfileLineChart(
                values = values,
                fixedLimit = fixedLimit,
                lineColor = lineColor,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
fun StrokeProfileLineChart(
    values: List<Float>,
    fixedLimit: Float? = null,
    lineColor: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        if (values.isEmpty()) return@Canvas
        // The list is non-empty past the check above, so these fallbacks are not reached.
        var minValue = values.minOrNull() ?: 0f
        var maxValue = values.maxOrNull() ?: 1f
        // A limit of zero or below counts as no limit.
        val referenceAxis = fixedLimit?.takeIf { it > 0f }
        // A series crossing zero is shown on a symmetric range of the given limit.
        if (referenceAxis != null && minValue < 0f && maxValue > 0f) {
            minValue = -referenceAxis
            maxValue = referenceAxis
        }
        val (yMin, yMax) = paddedRange(minValue, maxValue)
        // The floor keeps the division in yAt finite even if padding ever left a zero span.
        val range = (yMax - yMin).coerceAtLeast(1e-6f)
        val ticks = buildAxisTicks(yMin, yMax, desiredTickCount = 4)
        // The gap between the first two ticks picks how many decimals the labels get; with a
        // single tick the whole range stands in.
        val tickMinorStep = if (ticks.size >= 2) {
            abs(ticks[1] - ticks[0]).coerceAtLeast(1e-6f)
        } else {
            range
        }
        val paint = Paint().apply {
            color = android.graphics.Color.argb(210, 176, 185, 214)
            textSize = 10.sp.toPx()
            textAlign = Paint.Align.RIGHT
            isAntiAlias = true
        }
        // Labels are formatted here only to find the widest. The left margin is that width plus
        // 8dp, clamped to between 28dp and 44dp.
        val tickLabels = ticks.map { formatTickValue(it, tickMinorStep) }
        val maxTickWidth = tickLabels.maxOfOrNull { paint.measureText(it) } ?: 0f
        val leftPad = (maxTickWidth + 8.dp.toPx()).coerceIn(28.dp.toPx(), 44.dp.toPx())
        val rightPad = 10.dp.toPx()
        val topPad = 10.dp.toPx()
        val bottomPad = 22.dp.toPx()
        // These floors keep the plot size positive when the canvas is smaller than its margins.
        val usableWidth = (size.width - leftPad - rightPad).coerceAtLeast(1f)
        val usableHeight = (size.height - topPad - bottomPad).coerceAtLeast(1f)
        val labelMinGap = 15.dp.toPx()
        var lastLabelY = Float.NaN

        // A single point sits in the horizontal centre. Otherwise the points are spread evenly
        // from leftPad to the right margin, so with 5 values index 2 lands at leftPad +
        // usableWidth × 0.5.
        fun xAt(index: Int): Float {
            return if (values.size <= 1) {
                leftPad + usableWidth / 2f
            } else {
                leftPad + usableWidth * (index.toFloat() / (values.size - 1).toFloat())
            }
        }

        // Values are clamped to the padded range, and the result is flipped because canvas y grows
        // downward. For example, with yMin -1.2 and yMax 11.2, a value of 5 normalizes to 6.2 /
        // 12.4 = 0.5, which is mid-height.
        fun yAt(value: Float): Float {
            val normalized = (value.coerceIn(yMin, yMax) - yMin) / range
            return topPad + usableHeight - (normalized * usableHeight)
        }

        ticks.forEach { tick ->
            val y = yAt(tick)
            // A tick at zero gets a stronger line (alpha 0.4 instead of 0.18).
            drawLine(
                color = TextMuted.copy(alpha = if (abs(tick) < 1e-4f) 0.4f else 0.18f),
                start = Offset(leftPad, y),
                end = Offset(size.width - rightPad, y),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
            )
            // Ticks arrive sorted ascending, so y only decreases. Any label closer than 15dp to
            // the last drawn label is skipped, but its grid line is still drawn.
            if (lastLabelY.isNaN() || abs(y - lastLabelY) >= labelMinGap) {
                drawContext.canvas.nativeCanvas.drawText(
                    formatTickValue(tick, tickMinorStep),
                    leftPad - 8.dp.toPx(),
                    y + 4.dp.toPx(),
                    paint
                )
                lastLabelY = y
            }
        }

        val path = Path()
        values.indices.forEach { index ->
            val x = xAt(index)
            val y = yAt(values[index])
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path = path, color = lineColor, style = Stroke(width = 3f))

        // The last point is drawn larger and fully opaque so it stands out as the latest.
        val latestIndex = values.lastIndex
        values.indices.forEach { index ->
            val x = xAt(index)
            val y = yAt(values[index])
            val radius = if (index == latestIndex) 4.5f else 2.5f
            drawCircle(
                color = lineColor.copy(alpha = if (index == latestIndex) 1f else 0.55f),
                radius = radius.dp.toPx(),
                center = Offset(x, y)
            )
        }
    }
}

/**
 * A flat series is padded by 20% of its magnitude, at least 1, so 5..5 becomes 4..6 and 0..0
 * becomes -1..1. Otherwise the padding is 12% of the span, at least 0.05, so 0..10 becomes
 * -1.2..11.2.
 */
private fun paddedRange(minValue: Float, maxValue: Float): Pair<Float, Float> {
    if (minValue == maxValue) {
        val pad = max(1f, abs(minValue) * 0.2f)
        return (minValue - pad) to (maxValue + pad)
    }

    val span = maxValue - minValue
    val pad = max(span * 0.12f, 0.05f)
    return (minValue - pad) to (maxValue + pad)
}

private fun buildAxisTicks(minValue: Float, maxValue: Float, desiredTickCount: Int = 5): List<Float> {
    if (maxValue <= minValue) return listOf(minValue)
    // Example: range -1.2..11.2 gives a raw step of 12.4 / 3 ≈ 4.13, rounded to 5. The walk starts
    // at -5, which is dropped below the range, then yields ticks 0, 5 and 10.
    val minorStep = niceStep((maxValue - minValue) / max(1, desiredTickCount - 1))
    val start = floor(minValue / minorStep) * minorStep
    val ticks = mutableListOf<Float>()
    var cursor = start
    var guard = 0
    // The guard caps the walk at 16 steps. A slack of a thousandth of a step on both ends keeps
    // ticks that float addition lands just outside the range; ticks further out are not drawn.
    while (cursor <= maxValue + minorStep * 0.001f && guard < 16) {
        if (cursor >= minValue - minorStep * 0.001f) {
            ticks += cursor
        }
        cursor += minorStep
        guard += 1
    }
    // If no tick lies within a quarter step of zero and the range crosses zero, a zero tick is
    // added, and the final sort puts it in order.
    if (ticks.none { abs(it) < minorStep * 0.25f }) {
        if (minValue < 0f && maxValue > 0f) {
            ticks += 0f
        }
    }
    return ticks.sorted()
}

private fun niceStep(rawStep: Float): Float {
    if (rawStep <= 0f) return 1f
    // Rounds the raw step up to 1, 2, 5 or 10 times its power of ten. For example, 4.13 has
    // magnitude 1 and scaled 4.13, giving 5. Likewise 0.034 has magnitude 0.01 and scaled 3.4,
    // giving 0.05.
    val magnitude = 10.0.pow(floor(log10(rawStep)).toInt()).toFloat()
    val scaled = rawStep / magnitude
    val niceScaled = when {
        scaled <= 1f -> 1f
        scaled <= 2f -> 2f
        scaled <= 5f -> 5f
        else -> 10f
    }
    return niceScaled * magnitude
}

/**
 * The step, not the value, sets the decimals: a step of 5 prints 10 as "10.0", and a step of 0.05
 * prints three places. Locale.US keeps a dot as the decimal separator.
 */
private fun formatTickValue(value: Float, step: Float): String {
    return when {
        step >= 10f -> value.roundToInt().toString()
        step >= 1f -> String.format(Locale.US, "%.1f", value)
        step >= 0.1f -> String.format(Locale.US, "%.2f", value)
        else -> String.format(Locale.US, "%.3f", value)
    }
}
