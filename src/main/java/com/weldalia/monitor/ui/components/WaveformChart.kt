/*
 * Draws a stacked waveform chart on a Compose Canvas, with one row per requested signal. Each row
 * shows a shaded min/max envelope and a midpoint line across the slice's buckets. Behind the rows
 * it shades an optional selected sample range, then the label intervals, then the prediction
 * intervals, all placed on x through the slice's start and end samples. Later draws paint over
 * earlier ones, so the order of steps sets the layering. The helpers at the bottom map samples,
 * buckets and values to canvas coordinates and clamp them, so out-of-window data stays inside the
 * chart.
 */
package com.weldalia.monitor.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.weldalia.monitor.platform.IntervalRecord
import com.weldalia.monitor.platform.WaveformSlice
import kotlin.math.max

@Composable
fun WaveformChart(
    slice: WaveformSlice?,
    signals: List<String>,
    labelIntervals: List<IntervalRecord>,
    predictionIntervals: List<IntervalRecord>,
    range: IntRange? = null,
    modifier: Modifier = Modifier,
) {
    // The height is 58 dp per signal, counting at least one row, so an empty signal list still
    // reserves 58 dp.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height((signals.size.coerceAtLeast(1) * 58).dp),
    ) {
        drawRect(color = Color.White.copy(alpha = 0.03f))
        // The faint background is drawn before this early return, so a chart with no data still
        // shows an empty panel.
        if (slice == null || signals.isEmpty()) {
            return@Canvas
        }
        val rowHeight = size.height / signals.size.coerceAtLeast(1)
        val buckets = slice.buckets.coerceAtLeast(1)

        if (range != null) {
            // The range is treated as inclusive, so it uses range.last, and the highlight is never
            // narrower than 1 px.
            val startX = sampleToX(range.first.toFloat(), slice.startSample, slice.endSample, size.width)
            val endX = sampleToX(range.last.toFloat(), slice.startSample, slice.endSample, size.width)
            drawRect(
                color = Color(0xFFC25A2D).copy(alpha = 0.09f),
                topLeft = Offset(startX, 0f),
                size = Size(max(1f, endX - startX), size.height),
            )
        }

        // Prediction bands are drawn after label bands, so where the two overlap the prediction
        // fill sits on top.
        drawIntervalBands(
            intervals = labelIntervals,
            waveform = slice,
            fill = Color(0xFFC25A2D).copy(alpha = 0.16f),
        )
        drawIntervalBands(
            intervals = predictionIntervals,
            waveform = slice,
            fill = Color(0xFF394F7A).copy(alpha = 0.18f),
        )

        signals.forEachIndexed { rowIndex, signalName ->
            val rowTop = rowIndex * rowHeight
            val rowBottom = rowTop + rowHeight
            // The row stripes are painted over the bands, but they are translucent white, so the
            // bands stay visible through them.
            drawRect(
                color = if (rowIndex % 2 == 0) Color.White.copy(alpha = 0.02f) else Color.White.copy(alpha = 0.05f),
                topLeft = Offset(0f, rowTop),
                size = Size(size.width, rowHeight),
            )
            drawLine(
                color = Color.White.copy(alpha = 0.05f),
                start = Offset(0f, rowTop + rowHeight / 2f),
                end = Offset(size.width, rowTop + rowHeight / 2f),
                strokeWidth = 1f,
            )

            // A signal missing from the slice keeps its stripe and centre line but gets no trace.
            val trace = slice.signals[signalName] ?: return@forEachIndexed
            // Each row is scaled to its own data from both arrays, with 6% headroom. For example,
            // values from 2 to 12 give padding 0.6, low 1.4 and span 11.2. Empty arrays fall back
            // to the range 0 to 1.
            val allValues = trace.min + trace.max
            val minValue = allValues.minOrNull() ?: 0f
            val maxValue = allValues.maxOrNull() ?: 1f
            val padding = (maxValue - minValue).coerceAtLeast(0.000001f) * 0.06f
            val low = minValue - padding
            val span = (maxValue + padding - low).coerceAtLeast(0.000001f)
            // A 4 px inset at the top and bottom keeps the peaks off the row edges.
            val yTop = rowTop + 4f
            val yHeight = (rowBottom - 4f - yTop).coerceAtLeast(1f)
            val color = signalColor(signalName)

            // Filled envelope: max edge left to right, then min edge back.
            val band = Path()
            // The loop runs over slice.buckets rather than the array lengths, so a missing entry
            // is drawn as 0f.
            repeat(buckets) { bucket ->
                val x = bucketToX(bucket, buckets, size.width)
                val y = valueToY(trace.max.getOrElse(bucket) { 0f }, low, span, yTop, yHeight)
                if (bucket == 0) band.moveTo(x, y) else band.lineTo(x, y)
            }
            // Walking the min edge backwards closes the outline into a single polygon that can be
            // filled.
            for (bucket in buckets - 1 downTo 0) {
                val x = bucketToX(bucket, buckets, size.width)
                val y = valueToY(trace.min.getOrElse(bucket) { 0f }, low, span, yTop, yHeight)
                band.lineTo(x, y)
            }
            band.close()
            drawPath(path = band, color = color.copy(alpha = 0.14f))

            val line = Path()
            repeat(buckets) { bucket ->
                val x = bucketToX(bucket, buckets, size.width)
                // The line follows the midpoint of min and max in each bucket.
                val mid = (trace.min.getOrElse(bucket) { 0f } + trace.max.getOrElse(bucket) { 0f }) / 2f
                val y = valueToY(mid, low, span, yTop, yHeight)
                if (bucket == 0) line.moveTo(x, y) else line.lineTo(x, y)
            }
            drawPath(
                path = line,
                color = color,
                style = Stroke(width = 2f),
            )
        }
    }
}

/**
 * Each interval is clipped to the slice's sample window and drawn as a full-height band. Intervals
 * that end up empty or outside the window are skipped.
 */
private fun DrawScope.drawIntervalBands(
    intervals: List<IntervalRecord>,
    waveform: WaveformSlice,
    fill: Color,
) {
    intervals.forEach { interval ->
        val start = interval.startSample.coerceAtLeast(waveform.startSample)
        val end = interval.endSample.coerceAtMost(waveform.endSample)
        if (end <= start) return@forEach

        val startX = sampleToX(start.toFloat(), waveform.startSample, waveform.endSample, size.width)
        val endX = sampleToX(end.toFloat(), waveform.startSample, waveform.endSample, size.width)
        drawRect(
            color = fill,
            topLeft = Offset(startX, 0f),
            size = Size(max(1f, endX - startX), size.height),
        )
    }
}

/**
 * The mapping is linear in the sample window. For example, start 1000, end 2000, sample 1250 and
 * width 400 give x = 100. A zero or negative window divides by 1, and the result is clamped to 0
 * through width.
 */
private fun sampleToX(sample: Float, startSample: Int, endSample: Int, width: Float): Float {
    val progress = (sample - startSample) / (endSample - startSample).coerceAtLeast(1)
    return width * progress.coerceIn(0f, 1f)
}

/**
 * The value axis is inverted, so normalized 1 lands on rowTop and 0 lands on the row bottom.
 */
private fun valueToY(value: Float, minValue: Float, span: Float, rowTop: Float, rowHeight: Float): Float {
    val normalized = ((value - minValue) / span).coerceIn(0f, 1f)
    return rowTop + rowHeight - normalized * rowHeight
}

private fun bucketToX(bucket: Int, buckets: Int, width: Float): Float {
    // A single bucket is centred. Otherwise bucket 0 sits at x = 0 and the last bucket sits at the
    // full width.
    return if (buckets <= 1) width / 2f else width * (bucket.toFloat() / (buckets - 1).toFloat())
}

private fun signalColor(signalName: String): Color {
    // Known signal names map to fixed colours, and any other name is drawn in white.
    return when (signalName) {
        "ax_g" -> Color(0xFFC25A2D)
        "ay_g" -> Color(0xFF117A79)
        "az_g" -> Color(0xFF394F7A)
        "lin_x_ms2" -> Color(0xFFD46A38)
        "lin_y_ms2" -> Color(0xFF198A87)
        "lin_z_ms2" -> Color(0xFF5D6EA8)
        "lin_xy_ms2" -> Color(0xFFC28A2D)
        "pitch_deg" -> Color(0xFF24706A)
        "roll_deg" -> Color(0xFF8A3F50)
        "gx_dps" -> Color(0xFF8D3D8F)
        "gy_dps" -> Color(0xFF6D7830)
        "gz_dps" -> Color(0xFF2D586F)
        "gyro_mag_dps" -> Color(0xFF5A4D8B)
        else -> Color.White
    }
}
