/*
 * Renders stroke analysis charts as Compose Canvas drawings, each inside the shared ChartCard
 * frame. On every draw, each chart works out its padding and plot area from the canvas size. It
 * then maps data values linearly into that area, clamping out-of-range values to the axis bounds,
 * and draws grid lines, marks and text labels with a remembered TextMeasurer. Straightness is
 * plotted on a fixed 40 to 100 scale, and hand rotation on a symmetric scale sized by the largest
 * absolute rotation. The speed charts share one axis: rememberSpeedAxis picks a rounded step
 * through chooseSpeedAxisStep and padded bounds, rememberSpeedHistogram turns its ticks into
 * buckets, and formatAxisSpeed prints the tick values.
 */
package com.weldalia.monitor.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.ui.theme.Accent
import com.weldalia.monitor.ui.theme.BiasDown
import com.weldalia.monitor.ui.theme.BiasLeft
import com.weldalia.monitor.ui.theme.BiasRight
import com.weldalia.monitor.ui.theme.BiasUp
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.DarkCard
import com.weldalia.monitor.ui.theme.DarkCardBorder
import com.weldalia.monitor.ui.theme.DarkSurface
import com.weldalia.monitor.ui.theme.Primary
import com.weldalia.monitor.ui.theme.scoreColor
import com.weldalia.monitor.ui.theme.TextDim
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.Warning
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * One histogram bar: the printed speed interval it covers and how many input speeds fell inside
 * it.
 */
private data class SpeedHistogramBucket(
    val label: String,
    val count: Int
)

/**
 * Speed axis bounds and tick positions built by rememberSpeedAxis, which guarantees max is at
 * least min + step and that ticks starts at min, steps by step and has at least two entries.
 */
private data class SpeedAxis(
    val min: Float,
    val max: Float,
    val step: Float,
    val ticks: List<Float>
)

/**
 * Plots each stroke's straightness in list order as faint dots colored by scoreColor, then
 * overlays the supplied trend line with a fading fill beneath it. Each Int in trendLine is read as
 * a stroke index on the same x scale as the dots, and each Float as a straightness value. When
 * strokes is empty the canvas stays blank, axes included.
 */
@Composable
fun StraightnessTrendChart(
    strokes: List<StrokeData>,
    trendLine: List<Pair<Int, Float>>,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (strokes.isEmpty()) return@Canvas
            val paddingLeft = 40.dp.toPx()
            val paddingRight = 16.dp.toPx()
            val paddingTop = 16.dp.toPx()
            val paddingBottom = 30.dp.toPx()
            val chartWidth = size.width - paddingLeft - paddingRight
            val chartHeight = size.height - paddingTop - paddingBottom
            // Fixed straightness range. Values outside it are clamped, so a score of 30 sits on
            // the bottom axis and 120 on the top edge.
            val minVal = 40f
            val maxVal = 100f

            // Grid lines
            for (v in listOf(50f, 60f, 70f, 80f, 90f, 100f)) {
                // Example: v = 70 gives (70 - 40) / 60 = 0.5, so the line is drawn halfway up the
                // plot area. No grid line is drawn at 40 because the x axis already marks it.
                val y = paddingTop + chartHeight - (v - minVal) / (maxVal - minVal) * chartHeight
                drawLine(
                    color = DarkCardBorder,
                    start = Offset(paddingLeft, y),
                    end = Offset(paddingLeft + chartWidth, y),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                )
                drawText(
                    textMeasurer = textMeasurer,
                    text = "${v.toInt()}",
                    topLeft = Offset(4.dp.toPx(), y - 6.dp.toPx()),
                    style = TextStyle(color = TextMuted, fontSize = 9.sp)
                )
            }

            // Data points (tiny dots)
            val points = strokes.mapIndexed { i, s ->
                val x = paddingLeft + (i.toFloat() / (strokes.size - 1).coerceAtLeast(1)) * chartWidth
                // In the x just above, index 0 lands on the left axis and the last index on the
                // right edge. With one stroke the divisor is coerced to 1, so the lone dot sits on
                // the left axis. Y uses the same clamp-and-scale as the grid, so 100 maps to
                // paddingTop.
                val y = paddingTop + chartHeight - ((s.straightness.coerceIn(minVal, maxVal) - minVal) / (maxVal - minVal)) * chartHeight
                Offset(x, y)
            }
            for (i in points.indices) {
                // Dots are drawn first and at 35% alpha, so the trend line and fill drawn later
                // sit over them.
                drawCircle(color = scoreColor(strokes[i].straightness).copy(alpha = 0.35f), radius = 2.5.dp.toPx(), center = points[i])
            }

            // Trend line
            if (trendLine.size >= 2) {
                // The divisor is strokes.size, not trendLine.size, so trend x values must be
                // stroke indices to line up with the dots.
                val trendPoints = trendLine.map { (x, y) ->
                    Offset(
                        paddingLeft + (x.toFloat() / (strokes.size - 1).coerceAtLeast(1)) * chartWidth,
                        paddingTop + chartHeight - ((y.coerceIn(minVal, maxVal) - minVal) / (maxVal - minVal)) * chartHeight
                    )
                }
                val path = Path().apply {
                    moveTo(trendPoints[0].x, trendPoints[0].y)
                    for (i in 1 until trendPoints.size) lineTo(trendPoints[i].x, trendPoints[i].y)
                }
                drawPath(path, color = Primary, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

                // Area fill
                val areaPath = Path().apply {
                    // The area copies the trend line, drops straight down to the baseline at the
                    // last point, runs back along the baseline to the first point's x, then closes
                    // upward. It is drawn after the line at 15% alpha, fading to transparent
                    // toward the baseline.
                    addPath(path)
                    lineTo(trendPoints.last().x, paddingTop + chartHeight)
                    lineTo(trendPoints.first().x, paddingTop + chartHeight)
                    close()
                }
                drawPath(areaPath, brush = Brush.verticalGradient(
                    colors = listOf(Primary.copy(alpha = 0.15f), Color.Transparent),
                    startY = paddingTop, endY = paddingTop + chartHeight
                ))
            }

            // Axes
            drawLine(color = TextMuted.copy(alpha = 0.5f), start = Offset(paddingLeft, paddingTop), end = Offset(paddingLeft, paddingTop + chartHeight), strokeWidth = 1f)
            // Axes are drawn last so they stay on top of the dots and the fill.
            drawLine(color = TextMuted.copy(alpha = 0.5f), start = Offset(paddingLeft, paddingTop + chartHeight), end = Offset(paddingLeft + chartWidth, paddingTop + chartHeight), strokeWidth = 1f)
        }
    }
}

/**
 * Draws a bar chart of how many speeds fall into each bucket from rememberSpeedHistogram. An empty
 * speeds list yields no buckets and a blank canvas.
 */
@Composable
fun SpeedDistributionChart(
    speeds: List<Float>,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    // Bar colors are chosen by bucket index modulo six, so a seventh bucket reuses the first
    // color.
    val colors = listOf(BiasDown, Warning, Accent, Primary, BiasUp, BiasLeft)

    val buckets = rememberSpeedHistogram(speeds)

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (buckets.isEmpty()) return@Canvas
            val paddingLeft = 10.dp.toPx()
            val paddingRight = 10.dp.toPx()
            val paddingTop = 10.dp.toPx()
            val paddingBottom = 36.dp.toPx()
            val chartWidth = size.width - paddingLeft - paddingRight
            val chartHeight = size.height - paddingTop - paddingBottom
            // The fullest bucket spans the whole chart height. The floor of 1 keeps the division
            // defined if every count were zero.
            val maxCount = buckets.maxOf { it.count }.toFloat().coerceAtLeast(1f)
            // Every bucket gets an equal slot, with the bar taking 72% of it and centred. Example:
            // a 300px chart with 6 buckets gives 50px slots, 36px bars and 7px of space on each
            // side.
            val slotWidth = chartWidth / buckets.size
            val barWidth = slotWidth * 0.72f
            val barSpacing = slotWidth - barWidth

            buckets.forEachIndexed { i, bucket ->
                val x = paddingLeft + i * slotWidth + barSpacing / 2f
                val h = (bucket.count / maxCount) * chartHeight
                val y = paddingTop + chartHeight - h

                drawRoundRect(
                    color = colors[i % colors.size],
                    topLeft = Offset(x, y),
                    size = Size(barWidth, h),
                    cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                )
                // Empty buckets get no count label. The label is measured so it can be centred
                // over the bar and placed 16dp above the bar's top.
                if (bucket.count > 0) {
                    val countLabel = bucket.count.toString()
                    val countWidth = textMeasurer.measure(
                        countLabel,
                        style = TextStyle(color = TextDim, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    ).size.width
                    drawText(textMeasurer, countLabel, topLeft = Offset(x + (barWidth - countWidth) / 2f, y - 16.dp.toPx()),
                        style = TextStyle(color = TextDim, fontSize = 9.sp, fontWeight = FontWeight.Bold))
                }
                // The range label is centred under its bar by measuring its width, and sits 4dp
                // below the baseline.
                val label = bucket.label
                val labelWidth = textMeasurer.measure(label, style = TextStyle(color = TextMuted, fontSize = 8.sp)).size.width
                drawText(
                    textMeasurer = textMeasurer,
                    text = label,
                    topLeft = Offset(x + (barWidth - labelWidth) / 2f, paddingTop + chartHeight + 4.dp.toPx()),
                    style = TextStyle(color = TextMuted, fontSize = 8.sp)
                )
            }
        }
    }
}

/**
 * Places each stroke's biasScore on a horizontal scale from -1 to 1 over tinted bands. Vertical
 * position carries no data: dots are spread into lanes above and below the centre line so equal
 * scores do not hide each other. Bands, guide lines and labels are drawn even when strokes is
 * empty.
 */
@Composable
fun BiasScatterChart(
    strokes: List<StrokeData>,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val paddingLeft = 18.dp.toPx()
            val paddingRight = 18.dp.toPx()
            val paddingTop = 22.dp.toPx()
            val paddingBottom = 34.dp.toPx()
            val chartWidth = size.width - paddingLeft - paddingRight
            val chartHeight = size.height - paddingTop - paddingBottom
            val centerY = paddingTop + chartHeight / 2f
            val labelSize = 9.sp
            // Band edges used symmetrically on both sides of zero; zeroRange is the same
            // plus-and-minus pair as visualBoundary.
            val visualBoundary = 0.13375428f
            val innerBoundary = 0.17720243f
            val outerBoundary = 0.4933264f
            val zeroRange = -0.13375428f to 0.13375428f

            // Maps -1..1 linearly across the plot after clamping. For example 0 lands at the
            // centre and 0.5 at three quarters of the width.
            fun valueToX(value: Float): Float {
                val clamped = value.coerceIn(-1f, 1f)
                return paddingLeft + ((clamped + 1f) / 2f) * chartWidth
            }

            val bandInset = 10.dp.toPx()
            // Seven contiguous bands cover -1 to 1. Left bands use BiasLeft and right bands
            // BiasRight, with alpha growing from 0.06 to 0.12 toward the ends; the middle band
            // uses Primary. Each band is inset 10dp from the top and bottom.
            listOf(
                (-1.0f to -outerBoundary) to BiasLeft.copy(alpha = 0.12f),
                (-outerBoundary to -innerBoundary) to BiasLeft.copy(alpha = 0.09f),
                (-innerBoundary to -visualBoundary) to BiasLeft.copy(alpha = 0.06f),
                (zeroRange.first to zeroRange.second) to Primary.copy(alpha = 0.08f),
                (visualBoundary to innerBoundary) to BiasRight.copy(alpha = 0.06f),
                (innerBoundary to outerBoundary) to BiasRight.copy(alpha = 0.09f),
                (outerBoundary to 1.0f) to BiasRight.copy(alpha = 0.12f)
            ).forEach { (range, color) ->
                val left = valueToX(range.first)
                val right = valueToX(range.second)
                drawRoundRect(
                    color = color,
                    topLeft = Offset(left, paddingTop + bandInset),
                    size = Size(right - left, chartHeight - bandInset * 2),
                    cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
                )
            }

            drawLine(
                color = DarkCardBorder,
                start = Offset(paddingLeft, centerY),
                end = Offset(size.width - paddingRight, centerY),
                strokeWidth = 2f
            )

            // A dashed guide marks each band edge, and a heavier solid line marks zero.
            listOf(-outerBoundary, -innerBoundary, -visualBoundary, 0f, visualBoundary, innerBoundary, outerBoundary).forEach { value ->
                val x = valueToX(value)
                drawLine(
                    color = DarkCardBorder.copy(alpha = if (value == 0f) 0.9f else 0.65f),
                    start = Offset(x, paddingTop),
                    end = Offset(x, size.height - paddingBottom),
                    strokeWidth = if (value == 0f) 2.5f else 1.5f,
                    pathEffect = if (value == 0f) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f))
                )
            }

            // Alpha depends on list position: i / size runs from 0 to just under 1, so alpha runs
            // from 0.2 to just under 0.8 and later strokes look stronger. Example with 10 strokes:
            // the first dot is 0.2 and the last 0.2 + 0.9 × 0.6 = 0.74.
            strokes.forEachIndexed { i, stroke ->
                val progress = i.toFloat() / strokes.size
                val alpha = 0.2f + progress * 0.6f
                val color = biasDirectionColor(stroke.direction).copy(alpha = alpha)
                val cx = valueToX(stroke.biasScore)
                // Lane 1 to 5 comes from i % 5, and the side comes from the parity of i. The
                // offset is lane × 11dp: i = 0 sits 11dp above centre, and i = 3 sits 44dp below.
                // The pattern repeats every 10 strokes.
                val lane = (i % 5) + 1
                val direction = if (i % 2 == 0) -1f else 1f
                val cy = centerY + direction * lane * 11.dp.toPx()
                drawCircle(color = color, radius = 3.5.dp.toPx(), center = Offset(cx, cy))
            }

            // The guard matters because average() of an empty list is NaN. The mean marker is
            // clamped to the scale by valueToX like the dots.
            if (strokes.isNotEmpty()) {
                val average = strokes.map { it.biasScore }.average().toFloat()
                val avgX = valueToX(average)
                drawLine(
                    color = Accent,
                    start = Offset(avgX, paddingTop + 6.dp.toPx()),
                    end = Offset(avgX, size.height - paddingBottom - 6.dp.toPx()),
                    strokeWidth = 3.dp.toPx()
                )
                // A dark disc under a smaller Accent disc leaves a 3dp dark ring, which separates
                // the marker from the dots behind it.
                drawCircle(color = DarkSurface, radius = 8.dp.toPx(), center = Offset(avgX, centerY))
                drawCircle(color = Accent, radius = 5.dp.toPx(), center = Offset(avgX, centerY))
            }

            // The axis labels use fixed dp offsets instead of measured widths, so their centring
            // is approximate.
            val axisY = size.height - paddingBottom + 6.dp.toPx()
            drawText(textMeasurer, "LEFT", topLeft = Offset(paddingLeft, axisY),
                style = TextStyle(color = BiasLeft, fontSize = labelSize, fontWeight = FontWeight.Bold))
            drawText(textMeasurer, "CENTER", topLeft = Offset(size.width / 2f - 16.dp.toPx(), axisY),
                style = TextStyle(color = TextMuted, fontSize = labelSize, fontWeight = FontWeight.SemiBold))
            drawText(textMeasurer, "RIGHT", topLeft = Offset(size.width - paddingRight - 28.dp.toPx(), axisY),
                style = TextStyle(color = BiasRight, fontSize = labelSize, fontWeight = FontWeight.Bold))
        }
    }
}

/**
 * Draws one arc per direction, sized by count / total, starting at 12 o'clock and going clockwise
 * in the order CENTER, LEFT, RIGHT, UP, DOWN. The centre text shows the CENTER share as a
 * percentage. total comes from the caller rather than being summed from the map, so the ring
 * closes fully only when the counts add up to it.
 */
@Composable
fun DirectionDonutChart(
    directionCounts: Map<BiasDirection, Int>,
    total: Int,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()

    val directions = listOf(BiasDirection.CENTER, BiasDirection.LEFT, BiasDirection.RIGHT, BiasDirection.UP, BiasDirection.DOWN)
    val colors = directions.map { biasDirectionColor(it) }
    // colors and counts are parallel to directions by index; a direction missing from the map
    // counts as 0.
    val counts = directions.map { directionCounts[it] ?: 0 }

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // This is the radius of the stroke's centre line. The 24dp stroke reaches 12dp to
            // either side of it, so the outer edge stays 18dp inside the shorter side.
            val radius = (minOf(size.width, size.height) / 2f) - 30.dp.toPx()
            val strokeWidth = 24.dp.toPx()

            var startAngle = -90f
            counts.forEachIndexed { i, count ->
                if (count <= 0) return@forEachIndexed
                // Example: total 20 and CENTER 5 gives a 90° sweep. It is drawn as 88°, leaving a
                // 2° gap, and the next arc starts at 0°.
                val sweep = (count.toFloat() / total) * 360f
                drawArc(color = colors[i], startAngle = startAngle, sweepAngle = sweep - 2f,
                    useCenter = false, topLeft = Offset(cx - radius, cy - radius),
                    size = Size(radius * 2, radius * 2),
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
                startAngle += sweep
            }

            // Center text
            val centerCount = directionCounts[BiasDirection.CENTER] ?: 0
            // The CENTER share is rounded to a whole percent, and a total of 0 shows "0%" instead
            // of dividing.
            val pct = if (total > 0) "${((centerCount.toFloat() / total) * 100).roundToInt()}%" else "0%"
            // Like the other labels, this is placed with fixed dp offsets from the centre, so
            // centring is approximate.
            drawText(textMeasurer, pct, topLeft = Offset(cx - 16.dp.toPx(), cy - 10.dp.toPx()),
                style = TextStyle(color = Primary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
            drawText(textMeasurer, "CENTER", topLeft = Offset(cx - 18.dp.toPx(), cy + 10.dp.toPx()),
                style = TextStyle(color = TextMuted, fontSize = 8.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}

/**
 * Draws horizontal bars, one row per grade, in gradeOrder from top to bottom. Keys of
 * gradeDistribution that are not in gradeOrder are ignored, and missing grades count as 0.
 */
@Composable
fun GradeDistributionChart(
    gradeDistribution: Map<String, Int>,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    val gradeOrder = listOf("S", "A+", "A", "B+", "B", "C+", "C", "D")
    // Matched to gradeOrder by index, so both lists must keep the same length of eight.
    val gradeColors = listOf(
        Primary, Primary.copy(alpha = 0.8f),
        Accent, Accent.copy(alpha = 0.7f),
        Warning.copy(alpha = 0.9f), Warning.copy(alpha = 0.7f),
        Danger.copy(alpha = 0.8f), Danger
    )

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val paddingLeft = 28.dp.toPx()
            val paddingRight = 10.dp.toPx()
            val paddingTop = 8.dp.toPx()
            val paddingBottom = 8.dp.toPx()
            val chartWidth = size.width - paddingLeft - paddingRight
            val chartHeight = size.height - paddingTop - paddingBottom

            // The largest count spans chartWidth. The floor of 1 keeps the division defined when
            // every grade is empty.
            val maxCount = gradeOrder.maxOfOrNull { gradeDistribution[it] ?: 0 }?.coerceAtLeast(1) ?: 1
            // Each row is chartHeight / 8, split into a 70% bar and a 30% gap, with half the gap
            // above each bar. Example: chartHeight 160 gives 20px rows, 14px bars, and the first
            // bar starting 3px below paddingTop.
            val barHeight = (chartHeight / gradeOrder.size) * 0.7f
            val barSpacing = (chartHeight / gradeOrder.size) * 0.3f

            gradeOrder.forEachIndexed { i, grade ->
                val count = gradeDistribution[grade] ?: 0
                val barWidth = (count.toFloat() / maxCount) * chartWidth
                val y = paddingTop + i * (barHeight + barSpacing) + barSpacing / 2

                // A 2dp minimum width leaves a visible stub for empty grades.
                drawRoundRect(color = gradeColors[i], topLeft = Offset(paddingLeft, y),
                    size = Size(barWidth.coerceAtLeast(2.dp.toPx()), barHeight),
                    cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()))

                drawText(textMeasurer, grade, topLeft = Offset(4.dp.toPx(), y + barHeight / 2 - 6.dp.toPx()),
                    style = TextStyle(color = gradeColors[i], fontSize = 10.sp, fontWeight = FontWeight.Bold))
                if (count > 0) {
                    // The count is placed 4dp past the unclamped bar end.
                    drawText(textMeasurer, "$count", topLeft = Offset(paddingLeft + barWidth + 4.dp.toPx(), y + barHeight / 2 - 6.dp.toPx()),
                        style = TextStyle(color = TextDim, fontSize = 9.sp))
                }
            }
        }
    }
}

/**
 * Scatter plot with speed on the shared speed axis horizontally and straightness on the 40 to 100
 * scale vertically. The canvas stays blank when there are no strokes.
 */
@Composable
fun SpeedVsStraightnessChart(
    strokes: List<StrokeData>,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    // Uses the same axis computation as the histogram, so tick values and labels match between the
    // two speed charts.
    val speedAxis = rememberSpeedAxis(strokes.map { it.speed })

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (strokes.isEmpty() || speedAxis == null) return@Canvas
            val paddingLeft = 36.dp.toPx()
            val paddingRight = 16.dp.toPx()
            val paddingTop = 16.dp.toPx()
            val paddingBottom = 30.dp.toPx()
            val chartWidth = size.width - paddingLeft - paddingRight
            val chartHeight = size.height - paddingTop - paddingBottom
            // rememberSpeedAxis already keeps max at least one step above min. The 0.01 floor only
            // guards the division.
            val speedRange = (speedAxis.max - speedAxis.min).coerceAtLeast(0.01f)

            // Grid vertical
            for (sv in speedAxis.ticks) {
                val x = paddingLeft + ((sv - speedAxis.min) / speedRange) * chartWidth
                drawLine(color = DarkCardBorder, start = Offset(x, paddingTop), end = Offset(x, paddingTop + chartHeight),
                    strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                drawText(textMeasurer, formatAxisSpeed(sv), topLeft = Offset(x - 10.dp.toPx(), paddingTop + chartHeight + 4.dp.toPx()),
                    style = TextStyle(color = TextMuted, fontSize = 9.sp))
            }
            // Grid horizontal
            for (tv in listOf(50f, 60f, 70f, 80f, 90f)) {
                val y = paddingTop + chartHeight - ((tv - 40f) / 60f) * chartHeight
                drawLine(color = DarkCardBorder, start = Offset(paddingLeft, y), end = Offset(paddingLeft + chartWidth, y),
                    strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                drawText(textMeasurer, "${tv.toInt()}", topLeft = Offset(4.dp.toPx(), y - 6.dp.toPx()),
                    style = TextStyle(color = TextMuted, fontSize = 9.sp))
            }

            for (stroke in strokes) {
                // This x is relative to the plot's left edge; paddingLeft is added when the circle
                // is drawn.
                val x = ((stroke.speed.coerceIn(speedAxis.min, speedAxis.max) - speedAxis.min) / speedRange) * chartWidth
                val y = (paddingTop + chartHeight - ((stroke.straightness.coerceIn(40f, 100f) - 40f) / 60f) * chartHeight)
                drawCircle(color = scoreColor(stroke.straightness).copy(alpha = 0.5f), radius = 4.dp.toPx(), center = Offset(paddingLeft + x, y))
            }

            drawLine(color = TextMuted.copy(alpha = 0.5f), start = Offset(paddingLeft, paddingTop), end = Offset(paddingLeft, paddingTop + chartHeight), strokeWidth = 1f)
            drawLine(color = TextMuted.copy(alpha = 0.5f), start = Offset(paddingLeft, paddingTop + chartHeight), end = Offset(paddingLeft + chartWidth, paddingTop + chartHeight), strokeWidth = 1f)
            // Unit label near the right end of the x axis, below the tick labels.
            drawText(textMeasurer, "m/s →", topLeft = Offset(paddingLeft + chartWidth - 28.dp.toPx(), paddingTop + chartHeight + 14.dp.toPx()),
                style = TextStyle(color = TextMuted, fontSize = 8.sp))
        }
    }
}

/**
 * Plots hand rotation per stroke in list order as a line with dots, on a vertical scale symmetric
 * around 0°. The canvas stays blank when there are no strokes.
 */
@Composable
fun HandRotationTrendChart(
    strokes: List<StrokeData>,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (strokes.isEmpty()) return@Canvas
            val values = strokes.map { it.handRotationDeg }
            val paddingLeft = 40.dp.toPx()
            val paddingRight = 16.dp.toPx()
            val paddingTop = 16.dp.toPx()
            val paddingBottom = 30.dp.toPx()
            val chartWidth = size.width - paddingLeft - paddingRight
            val chartHeight = size.height - paddingTop - paddingBottom
            // Scale half-height is the largest absolute rotation, but never under 5°, so small
            // rotations are not stretched to full height. Example: [-3, 8] gives ±8, while [1, 2]
            // gives ±5.
            val maxAbs = values.maxOfOrNull { abs(it) }?.coerceAtLeast(5f) ?: 5f

            for (v in listOf(-maxAbs, 0f, maxAbs)) {
                // -maxAbs maps to the bottom, 0 to the middle and maxAbs to the top. The zero line
                // is solid and thicker.
                val y = paddingTop + chartHeight - ((v + maxAbs) / (2f * maxAbs)) * chartHeight
                drawLine(
                    color = DarkCardBorder,
                    start = Offset(paddingLeft, y),
                    end = Offset(paddingLeft + chartWidth, y),
                    strokeWidth = if (v == 0f) 2f else 1f,
                    pathEffect = if (v == 0f) null else PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                )
                drawText(
                    textMeasurer,
                    text = "${v.roundToInt()}°",
                    topLeft = Offset(4.dp.toPx(), y - 6.dp.toPx()),
                    style = TextStyle(color = TextMuted, fontSize = 9.sp)
                )
            }

            // Indices spread evenly across the width as in the straightness chart. A single value
            // sits on the left edge because the divisor is coerced to 1.
            val points = values.mapIndexed { i, value ->
                val x = paddingLeft + (i.toFloat() / (values.size - 1).coerceAtLeast(1)) * chartWidth
                val y = paddingTop + chartHeight - ((value.coerceIn(-maxAbs, maxAbs) + maxAbs) / (2f * maxAbs)) * chartHeight
                Offset(x, y)
            }
            // The connecting line needs at least two points; a single stroke shows only its dot.
            if (points.size >= 2) {
                val path = Path().apply {
                    moveTo(points.first().x, points.first().y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(
                    path = path,
                    color = Accent,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
            // Dots are drawn over the line. Color follows sign, with exactly 0° counted as
            // BiasRight.
            for (i in points.indices) {
                val color = if (values[i] >= 0f) BiasRight else BiasLeft
                drawCircle(color = color.copy(alpha = 0.55f), radius = 3.dp.toPx(), center = points[i])
            }
        }
    }
}

/**
 * Counts hand rotations into seven equal-width bins spanning -maxAbs to maxAbs and draws them as
 * bars. Bins left of the middle use BiasLeft, bins right of it use BiasRight, and the middle bin
 * uses Primary.
 */
@Composable
fun HandRotationDistributionChart(
    strokes: List<StrokeData>,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (strokes.isEmpty()) return@Canvas
            val values = strokes.map { it.handRotationDeg }
            // The range never shrinks below ±6°.
            val maxAbs = values.maxOfOrNull { abs(it) }?.coerceAtLeast(6f) ?: 6f
            val buckets = 7
            val counts = IntArray(buckets)

            for (value in values) {
                // Example with maxAbs 7: each bin is 2° wide, and 0 gives 3.5, which truncates to
                // bin 3, the middle one. A value of exactly 7 gives 7, which is coerced into bin
                // 6, and -7 goes to bin 0.
                val normalized = ((value.coerceIn(-maxAbs, maxAbs) + maxAbs) / (2f * maxAbs) * buckets).toInt().coerceIn(0, buckets - 1)
                counts[normalized] += 1
            }

            val paddingLeft = 20.dp.toPx()
            val paddingRight = 20.dp.toPx()
            val paddingTop = 14.dp.toPx()
            val paddingBottom = 34.dp.toPx()
            val chartWidth = size.width - paddingLeft - paddingRight
            val chartHeight = size.height - paddingTop - paddingBottom
            // counts always has seven entries, so the fallback is never used. The floor of 1
            // guards the division.
            val maxCount = (counts.maxOrNull() ?: 1).coerceAtLeast(1)
            // Each bin's slot is chartWidth / 7, with the bar taking 70% of it and centred.
            val barWidth = chartWidth / buckets * 0.7f
            val bottom = paddingTop + chartHeight

            for (i in 0 until buckets) {
                val count = counts[i]
                val barHeight = (count.toFloat() / maxCount) * chartHeight
                val x = paddingLeft + i * (chartWidth / buckets) + (chartWidth / buckets - barWidth) / 2f
                // With seven bins, buckets / 2 is 3, so bins 0 to 2 are left, 3 is centre and 4 to
                // 6 are right.
                val color = when {
                    i < buckets / 2 -> BiasLeft
                    i == buckets / 2 -> Primary
                    else -> BiasRight
                }
                drawRoundRect(
                    color = color.copy(alpha = 0.8f),
                    topLeft = Offset(x, bottom - barHeight),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                )

                // Each label shows the bin's lower edge. With maxAbs 7 that gives -7, -5, -3, -1,
                // 1, 3 and 5. It starts 4dp left of the bar.
                val label = "${(-maxAbs + i.toFloat() / buckets * (2f * maxAbs)).roundToInt()}°"
                drawText(
                    textMeasurer,
                    text = label,
                    topLeft = Offset(x - 4.dp.toPx(), bottom + 4.dp.toPx()),
                    style = TextStyle(color = TextMuted, fontSize = 8.sp)
                )
            }
        }
    }
}

/**
 * Scatter plot with hand rotation on a symmetric horizontal scale and straightness on the 40 to
 * 100 vertical scale. The canvas stays blank when there are no strokes.
 */
@Composable
fun HandRotationVsStraightnessChart(
    strokes: List<StrokeData>,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()

    ChartCard(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (strokes.isEmpty()) return@Canvas
            // Same symmetric range rule as the trend chart: the largest absolute rotation, but at
            // least 5°.
            val maxAbs = strokes.maxOfOrNull { abs(it.handRotationDeg) }?.coerceAtLeast(5f) ?: 5f
            val paddingLeft = 36.dp.toPx()
            val paddingRight = 16.dp.toPx()
            val paddingTop = 16.dp.toPx()
            val paddingBottom = 30.dp.toPx()
            val chartWidth = size.width - paddingLeft - paddingRight
            val chartHeight = size.height - paddingTop - paddingBottom

            for (v in listOf(-maxAbs, 0f, maxAbs)) {
                // Vertical guides sit at -maxAbs, 0 and maxAbs, at the left edge, centre and right
                // edge of the plot.
                val x = paddingLeft + ((v + maxAbs) / (2f * maxAbs)) * chartWidth
                drawLine(
                    color = DarkCardBorder,
                    start = Offset(x, paddingTop),
                    end = Offset(x, paddingTop + chartHeight),
                    strokeWidth = if (v == 0f) 2f else 1f,
                    pathEffect = if (v == 0f) null else PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                )
                drawText(
                    textMeasurer,
                    text = "${v.roundToInt()}°",
                    topLeft = Offset(x - 10.dp.toPx(), paddingTop + chartHeight + 4.dp.toPx()),
                    style = TextStyle(color = TextMuted, fontSize = 9.sp)
                )
            }

            for (tv in listOf(50f, 60f, 70f, 80f, 90f)) {
                val y = paddingTop + chartHeight - ((tv - 40f) / 60f) * chartHeight
                drawLine(
                    color = DarkCardBorder,
                    start = Offset(paddingLeft, y),
                    end = Offset(paddingLeft + chartWidth, y),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                )
                drawText(textMeasurer, "${tv.toInt()}", topLeft = Offset(4.dp.toPx(), y - 6.dp.toPx()),
                    style = TextStyle(color = TextMuted, fontSize = 9.sp))
            }

            for (stroke in strokes) {
                val xValue = stroke.handRotationDeg.coerceIn(-maxAbs, maxAbs)
                val x = paddingLeft + ((xValue + maxAbs) / (2f * maxAbs)) * chartWidth
                val y = paddingTop + chartHeight - ((stroke.straightness.coerceIn(40f, 100f) - 40f) / 60f) * chartHeight
                // Color follows the sign of the unclamped rotation, so clamping never changes a
                // dot's side color.
                val color = if (stroke.handRotationDeg >= 0f) BiasRight else BiasLeft
                drawCircle(color = color.copy(alpha = 0.55f), radius = 4.dp.toPx(), center = Offset(x, y))
            }
        }
    }
}

// ── Helpers ──

@Composable
private fun ChartCard(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // Shared frame: full width, 200dp tall, dark rounded background and border, and 8dp inner
    // padding. The caller's modifier is applied before these.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(200.dp)
            .background(DarkCard, RoundedCornerShape(16.dp))
            .border(1.dp, DarkCardBorder, RoundedCornerShape(16.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) { content() }
}

@Composable
private fun rememberSpeedHistogram(speeds: List<Float>): List<SpeedHistogramBucket> {
    // Builds one bucket per axis tick. Returns an empty list when there are no speeds.
    val axis = rememberSpeedAxis(speeds) ?: return emptyList()
    // Each bucket is the half-open interval [tick, tick + step), with its upper end capped at
    // axis.max. A speed exactly on a tick is counted once, in the bucket that starts there.
    return axis.ticks.mapIndexed { index, tick ->
        val upper = if (index == axis.ticks.lastIndex) axis.max else min(tick + axis.step, axis.max)
        // The last bucket also includes speeds equal to the axis maximum
        val count = speeds.count {
            if (index == axis.ticks.lastIndex) {
                it >= tick && it <= axis.max
            } else {
                it >= tick && it < upper
            }
        }
        // Example for an axis of about 0 to 1.4 with step 0.2: the labels are "0-0.2" through
        // "1.2-1.4", then "1.4+" for the last tick.
        val label = if (index == axis.ticks.lastIndex) {
            "${formatAxisSpeed(tick)}+"
        } else {
            "${formatAxisSpeed(tick)}-${formatAxisSpeed(upper)}"
        }
        SpeedHistogramBucket(label, count)
    }
}

/**
 * Derives padded, step-aligned speed bounds and ticks from the data. Returns null for an empty
 * list.
 */
@Composable
private fun rememberSpeedAxis(speeds: List<Float>): SpeedAxis? {
    if (speeds.isEmpty()) return null

    val minValue = speeds.minOrNull() ?: return null
    val maxValue = speeds.maxOrNull() ?: return null
    // The 0.05 floor gives identical speeds a usable range. Example: all speeds 1.0 gives step
    // 0.05 and padding 0.05, so the axis runs from about 0.95 to 1.05.
    val valueRange = (maxValue - minValue).coerceAtLeast(0.05f)
    val step = chooseSpeedAxisStep(valueRange)
    // Padding is at least one full step, so the extreme speeds never sit on the axis ends.
    val padding = max(step, valueRange * 0.12f)
    val paddedMin = (minValue - padding).coerceAtLeast(0f)
    val paddedMax = maxValue + padding
    // Both bounds snap outward to multiples of step. Example: speeds 0.3 to 1.1 give range 0.8,
    // step 0.2 and padding 0.2. Padded 0.1 to 1.3 then snaps to about 0 to 1.4, giving eight
    // ticks.
    val axisMin = floor(paddedMin / step) * step
    val axisMax = ceil(paddedMax / step) * step
    // The quarter-step tolerance keeps the last tick when repeated float addition lands slightly
    // above axisMax.
    val ticks = generateSequence(axisMin) { current ->
        (current + step).takeIf { it <= axisMax + step * 0.25f }
    }.toList().ifEmpty { listOf(axisMin, axisMax) }

    // The max and ticks fallbacks enforce the SpeedAxis invariants of at least one step of span
    // and at least two ticks.
    return SpeedAxis(
        min = axisMin,
        max = max(axisMax, axisMin + step),
        step = step,
        ticks = if (ticks.size >= 2) ticks else listOf(axisMin, axisMin + step)
    )
}

/**
 * Aims for about five intervals over the range plus a margin of 24% of it (at least 0.05), then
 * takes the first step in the preset list that is not smaller. Example: range 0.8 gives target
 * 0.1984, so the step is 0.2. The smallest possible target, 0.02, picks 0.05.
 */
private fun chooseSpeedAxisStep(valueRange: Float): Float {
    val targetStep = (valueRange + max(0.05f, valueRange * 0.24f)) / 5f
    val niceSteps = listOf(0.05f, 0.1f, 0.2f, 0.25f, 0.5f, 1f, 2f)
    return niceSteps.firstOrNull { it >= targetStep } ?: run {
        // Beyond 2, the target's leading digit is rounded up at its power of ten. Example: range
        // 12 gives target 2.976, which becomes 3, and range 60 gives target 14.88, which becomes
        // 20.
        val power = 10f.pow(floor(log10(targetStep)))
        val normalized = targetStep / power
        ceil(normalized) * power
    }
}

/**
 * Values are rounded to hundredths, then shown with as many decimals as they need, up to two.
 * Example: 1.0 shows as "1", 0.5 as "0.5" and 0.75 as "0.75". String.format uses the default
 * locale, so the decimal separator can be a comma.
 */
private fun formatAxisSpeed(value: Float): String {
    val rounded = (value * 100f).roundToInt() / 100f
    // Turning the rounded value back into integer hundredths lets the trailing-zero checks use
    // exact integer remainders. For example, 1.25 gives 125 and two decimals, while 1.2 gives 120
    // and one decimal.
    val hundredths = (rounded * 100f).roundToInt()
    val decimals = if (hundredths % 100 == 0) 0 else if (hundredths % 10 == 0) 1 else 2
    return String.format("%.${decimals}f", rounded)
}
