/*
 * Draws a circular score gauge on a Canvas, with the animated number, a label and a grade stacked
 * in its centre. A null value gives an empty track in muted colours with "--" texts. A number
 * animates over 800 ms from wherever the gauge currently stands, and every arc, tick, marker and
 * text reads that in-between value, so they all move together. One compact or full set of sizes is
 * picked from the box size or the animate flag. Scores from 0 to 100 map to a clockwise sweep that
 * starts at 12 o'clock.
 */
package com.weldalia.monitor.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.ui.theme.DarkSurfaceLight
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.Accent
import com.weldalia.monitor.ui.theme.Primary
import com.weldalia.monitor.ui.theme.scoreColor
import com.weldalia.monitor.ui.theme.scoreGrade
import com.weldalia.monitor.ui.theme.TextDim
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.Warning
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun StrokeGauge(
    value: Float?,
    modifier: Modifier = Modifier.size(240.dp),
    animate: Boolean = false
) {
    val strings = LocalStrings
    // Remembered across recompositions and starting at 0, so the first shown value animates up
    // from zero; reading animVal.value below makes the gauge recompose on every animation frame.
    val animVal = remember { Animatable(0f) }
    // Keyed on value, so a new value cancels the running animation and continues from the current
    // position; null animates back towards 0 while hasValue already shows the empty state.
    LaunchedEffect(value) {
        animVal.animateTo(value ?: 0f, tween(800, easing = FastOutSlowInEasing))
    }
    val hasValue = value != null
    // The colour and grade follow this in-between value, so going from 40 to 90 passes through the
    // colours and grades between them.
    val v = animVal.value
    val color = if (hasValue) scoreColor(v) else TextMuted
    val grade = if (hasValue) scoreGrade(v) else "--"

    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The animate flag forces the compact sizes; otherwise either side under 190dp does, so
        // the default 240dp box uses the full set.
        val compact = animate || maxWidth < 190.dp || maxHeight < 190.dp
        val padding = if (compact) 8.dp else 10.dp
        val gaugeStroke = if (compact) 13.dp else 18.dp
        val progressStroke = if (compact) 22.dp else 28.dp
        val tickOffset = if (compact) 11.dp else 14.dp
        val tickLength = if (compact) 3.5.dp else 5.dp
        val valueSize = if (compact) 34.sp else 44.sp
        val labelSize = if (compact) 8.sp else 9.sp
        val gradeSize = if (compact) 17.sp else 21.sp
        val labelSpacing = if (compact) 0.8.sp else 1.4.sp

        Canvas(Modifier.fillMaxSize()) {
            val strokePx = gaugeStroke.toPx()
            val progressStrokePx = progressStroke.toPx()
            val cx = size.width / 2
            val cy = size.height / 2
            // Uses the shorter side minus padding on both sides: a 240 by 300 px canvas with 10 px
            // padding gives a diameter of 220 and a radius of 110. Strokes are centred on this
            // circle, so half of each stroke width lies outside it.
            val diameter = minOf(size.width, size.height) - padding.toPx() * 2
            val radius = diameter / 2
            val rect = Rect(cx - radius, cy - radius, cx + radius, cy + radius)
            val startAngle = -90f
            // v = 75 gives 270 degrees; v is not clamped here, and a negative v gives a negative
            // sweep, which the sweepAngle > 0 check below skips.
            val sweepAngle = if (hasValue) v / 100f * 360f else 0f

            // Inner disc
            drawCircle(
                color = if (hasValue) color.copy(alpha = 0.10f) else TextMuted.copy(alpha = 0.08f),
                radius = diameter * 0.46f,
                center = Offset(cx, cy)
            )

            // Soft glow around the gauge
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        if (hasValue) color.copy(alpha = 0.18f) else TextMuted.copy(alpha = 0.10f),
                        Color.Transparent
                    ),
                    center = Offset(cx, cy),
                    radius = diameter * 0.58f
                ),
                radius = diameter * 0.58f,
                center = Offset(cx, cy)
            )

            // Background track
            drawArc(
                color = DarkSurfaceLight,
                startAngle = startAngle,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = rect.topLeft,
                size = rect.size,
                style = Stroke(width = strokePx, cap = StrokeCap.Round)
            )

            // Filled arc
            if (sweepAngle > 0) {
                // Sweep gradient stops are measured clockwise from 3 o'clock, so the arc is drawn
                // from 0 and rotated to its start: the stops then run from 12 o'clock. Danger at
                // both 0 and 1 avoids a colour seam there.
                rotate(startAngle, pivot = Offset(cx, cy)) {
                    // Because of the rotation, each point of the arc takes the gradient colour for
                    // its place on the circle, so the colours a given score shows don't change
                    // with the score.
                    drawArc(
                        brush = Brush.sweepGradient(
                            colorStops = arrayOf(
                                0f to Danger,
                                0.22f to Warning,
                                0.52f to Accent,
                                0.82f to Primary,
                                1f to Danger
                            ),
                            center = Offset(cx, cy)
                        ),
                        startAngle = 0f,
                        sweepAngle = sweepAngle,
                        useCenter = false,
                        topLeft = rect.topLeft,
                        size = rect.size,
                        style = Stroke(width = strokePx, cap = StrokeCap.Round)
                    )
                }

                // Drawn after the gradient arc over the same span but with a wider stroke, so a
                // translucent band in the score colour shows along both edges of it.
                drawArc(
                    color = color.copy(alpha = 0.16f),
                    startAngle = startAngle,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    topLeft = rect.topLeft,
                    size = rect.size,
                    style = Stroke(width = progressStrokePx, cap = StrokeCap.Round)
                )
            }

            // Tick marks at 0, 20, 40, 60 and 80
            val ticks = listOf(0f, 20f, 40f, 60f, 80f)
            // Tick 20 gives (72 - 90) = -18 degrees, turned into radians for cos and sin. Each
            // tick runs inward from radius - tickLength to radius - tickOffset, which is 5dp to
            // 14dp inside the circle in the full layout.
            ticks.forEach { tick ->
                val angle = (tick / 100f * 360f - 90f) * PI.toFloat() / 180f
                val innerRadius = radius - tickOffset.toPx()
                val outerRadius = radius - tickLength.toPx()
                // A tick lights up once the animated value has reached it, so tick 0 is lit for
                // any value of 0 or more.
                val active = hasValue && tick <= v
                drawLine(
                    color = if (active) color.copy(alpha = 0.72f) else TextMuted.copy(alpha = 0.4f),
                    start = Offset(cx + cos(angle) * innerRadius, cy + innerRadius * sin(angle)),
                    end = Offset(cx + cos(angle) * outerRadius, cy + outerRadius * sin(angle)),
                    strokeWidth = if (tick == 0f) 3f else 2.4f,
                    cap = StrokeCap.Round
                )
            }

            // Marker dot at the end of the filled arc
            if (hasValue) {
                // The dots sit at 3 o'clock before the rotation. v = 75 gives sweep 270 and a
                // rotation of 180, which puts them at 9 o'clock, at the end of a 75% arc that
                // starts at 12.
                val markerRotation = sweepAngle - 90f
                rotate(markerRotation, pivot = Offset(cx, cy)) {
                    // The white dot is drawn first and the smaller coloured dot over it, which
                    // leaves a white ring; swapping the two would hide the coloured dot.
                    drawCircle(
                        color = Color.White,
                        radius = strokePx * 0.52f,
                        center = Offset(cx + radius, cy)
                    )
                    drawCircle(
                        color = color,
                        radius = strokePx * 0.32f,
                        center = Offset(cx + radius, cy)
                    )
                }
            }
        }

        // Drawn after the Canvas, so the text sits on top; BoxWithConstraints centres the whole
        // column.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // toInt truncates, so 87.9 shows as 87 even though scoreColor and scoreGrade get the
            // unrounded value.
            Text(
                text = if (hasValue) v.toInt().toString() else "--",
                color = color,
                fontSize = valueSize,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = strings.straightness,
                color = TextDim,
                fontSize = labelSize,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = labelSpacing
            )
            Text(
                text = grade,
                color = color,
                fontSize = gradeSize,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
