/*
 * Draws a bias gauge: a pill naming the bias class, the exact score in degrees, a horizontal bar
 * with an animated marker, and Left/Center/Right captions under the bar. The helper functions map
 * bias directions and classes to theme colors and localized labels, and format degree values.
 * BiasIndicator animates the incoming score, clamps it to plus or minus maxAbsDeg, and derives one
 * magnitude color from it. The pill, the line from the center and the marker all share that color,
 * so they shift together from Primary through Warning to Danger.
 */
package com.weldalia.monitor.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.i18n.AppStrings
import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.ui.theme.BiasDown
import com.weldalia.monitor.ui.theme.BiasLeft
import com.weldalia.monitor.ui.theme.BiasRight
import com.weldalia.monitor.ui.theme.BiasUp
import com.weldalia.monitor.ui.theme.DarkCardBorder
import com.weldalia.monitor.ui.theme.DarkSurface
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.Primary
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.Warning
import java.util.Locale
import kotlin.math.abs

fun biasDirectionColor(direction: BiasDirection): Color = when (direction) {
    BiasDirection.LEFT -> BiasLeft
    BiasDirection.RIGHT -> BiasRight
    BiasDirection.UP -> BiasUp
    BiasDirection.DOWN -> BiasDown
    BiasDirection.CENTER -> Primary
}

/**
 * Side is shown by hue and strength by alpha: 1 for strong, 0.84 for medium and 0.68 for slight.
 * Because the when has no else branch, it must list every BiasClass constant.
 */
fun biasClassColor(biasClass: BiasClass): Color = when (biasClass) {
    BiasClass.STRONG_LEFT -> BiasLeft
    BiasClass.MEDIUM_LEFT -> BiasLeft.copy(alpha = 0.84f)
    BiasClass.SLIGHT_LEFT -> BiasLeft.copy(alpha = 0.68f)
    BiasClass.STRAIGHT -> Primary
    BiasClass.SLIGHT_RIGHT -> BiasRight.copy(alpha = 0.68f)
    BiasClass.MEDIUM_RIGHT -> BiasRight.copy(alpha = 0.84f)
    BiasClass.STRONG_RIGHT -> BiasRight
}

fun biasClassLabel(strings: AppStrings, biasClass: BiasClass): String {
    return when (biasClass) {
        BiasClass.STRONG_LEFT -> strings.biasStrongLeft
        BiasClass.MEDIUM_LEFT -> strings.biasMediumLeft
        BiasClass.SLIGHT_LEFT -> strings.biasSlightLeft
        BiasClass.STRAIGHT -> strings.biasStraight
        BiasClass.SLIGHT_RIGHT -> strings.biasSlightRight
        BiasClass.MEDIUM_RIGHT -> strings.biasMediumRight
        BiasClass.STRONG_RIGHT -> strings.biasStrongRight
    }
}

/**
 * Locale.US keeps the decimal point as a dot whatever the device locale. The + flag always prints
 * a sign, so 1.26 gives "+1.3°" and -3 gives "-3.0°".
 */
fun formatBiasDegrees(value: Float): String {
    return String.format(Locale.US, "%+.1f°", value)
}

/**
 * maxAbsDeg must not be negative, because coerceIn(0f, maxAbsDeg) throws when its upper bound is
 * below zero. The 0.001 floor keeps the divisor non-zero. Example with maxAbsDeg 5: a score of
 * -1.5 gives 0.3, which is lerp(Primary, Warning, 0.6). A score of 4 gives 0.8, which is
 * lerp(Warning, Danger, 0.6). A score of 7 is clamped to 5, giving pure Danger.
 */
private fun biasMagnitudeColor(score: Float, maxAbsDeg: Float): Color {
    val normalized = (abs(score).coerceIn(0f, maxAbsDeg) / maxAbsDeg.coerceAtLeast(0.001f))
    return when {
        normalized < 0.5f -> lerp(Primary, Warning, normalized / 0.5f)
        else -> lerp(Warning, Danger, (normalized - 0.5f) / 0.5f)
    }
}

@Composable
fun BiasIndicator(
    biasDeg: Float,
    biasClass: BiasClass,
    maxAbsDeg: Float = 5f,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val strings = LocalStrings
    // Starts at 0, so the marker first slides in from the center. A new biasDeg or maxAbsDeg
    // cancels the running animation and continues from the current value.
    val animatedScore = remember { Animatable(0f) }

    // Only biasDeg and maxAbsDeg restart the animation. Switching compact or changing biasClass
    // leaves the marker where it is.
    LaunchedEffect(biasDeg, maxAbsDeg) {
        animatedScore.animateTo(
            targetValue = biasDeg.coerceIn(-maxAbsDeg, maxAbsDeg),
            animationSpec = tween(durationMillis = 550, easing = FastOutSlowInEasing),
        )
    }

    // Clamped again because a lower maxAbsDeg applies at once, while the restarted effect is
    // still animating down from the old limit. This keeps the marker inside the bar.
    val displayScore = animatedScore.value.coerceIn(-maxAbsDeg, maxAbsDeg)
    // The marker position and the color both read the animated, clamped score. The color therefore
    // fades in step with the marker's motion rather than jumping to the final value.
    val magnitudeColor = biasMagnitudeColor(displayScore, maxAbsDeg)
    // The label comes from the biasClass argument and is not derived from biasDeg here. The caller
    // must pass a class that matches the score, or the pill and the marker will disagree.
    val poleLabel = biasClassLabel(strings, biasClass)

    // Compact mode shrinks each size by one small step and leaves the layout unchanged.
    val labelFontSize = if (compact) 11.sp else 12.sp
    val metricFontSize = if (compact) 10.sp else 11.sp
    val poleFontSize = if (compact) 10.sp else 11.sp
    val centerFontSize = if (compact) 9.sp else 10.sp
    val canvasHeight = if (compact) 70.dp else 84.dp
    val sectionSpacing = if (compact) 8.dp else 10.dp
    val labelVerticalPadding = if (compact) 5.dp else 6.dp

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(sectionSpacing),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pill is tinted by the magnitude color, not by biasClassColor. Its fill and
            // border use the same color at 12% and 24% alpha.
            Text(
                text = poleLabel,
                modifier = Modifier
                    .background(
                        color = magnitudeColor.copy(alpha = 0.12f),
                        shape = RoundedCornerShape(16.dp),
                    )
                    .border(
                        width = 1.dp,
                        color = magnitudeColor.copy(alpha = 0.24f),
                        shape = RoundedCornerShape(16.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = labelVerticalPadding),
                color = magnitudeColor,
                fontSize = labelFontSize,
                fontWeight = FontWeight.Bold,
            )
            // This text uses the raw biasDeg, not displayScore. It shows the final value at once
            // and without clamping while the marker is still moving.
            Text(
                text = "${strings.biasScoreLabel} ${formatBiasDegrees(biasDeg)}",
                color = TextMuted,
                fontSize = metricFontSize,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(canvasHeight),
        ) {
            val horizontalInset = 12.dp.toPx()
            val barHeight = 18.dp.toPx()
            val barWidth = size.width - horizontalInset * 2
            // This centers the bar on 48% of the canvas height. The center line and all three
            // marker circles reuse size.height * 0.48f, so they sit on the bar's vertical middle.
            val barTop = size.height * 0.48f - barHeight / 2f
            val barRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
            // This is the x position of a zero score: the middle of the bar in canvas coordinates,
            // offset by the inset.
            val center = barWidth / 2f + horizontalInset
            // Maps the score from [-maxAbsDeg, maxAbsDeg] onto [0, 1] along the bar.
            val markerOffset = (displayScore + maxAbsDeg) / (2f * maxAbsDeg)
            // Worked example: a displayScore of -2.5 with maxAbsDeg 5 gives an offset of 0.25, so
            // the marker sits a quarter of the way along the bar from the left inset.
            val markerX = markerOffset * barWidth + horizontalInset

            // The dark track is drawn first. The gradient above it has alpha below 1, so the track
            // slightly darkens the colors.
            drawRoundRect(
                color = DarkSurface.copy(alpha = 0.24f),
                topLeft = Offset(horizontalInset, barTop),
                size = Size(barWidth, barHeight),
                cornerRadius = barRadius,
            )

            // The gradient runs Danger to Warning to Primary and back again. It echoes the color
            // scale of biasMagnitudeColor, with green-like Primary in the middle and Danger at
            // both ends.
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Danger.copy(alpha = 0.92f),
                        Warning.copy(alpha = 0.86f),
                        Primary.copy(alpha = 0.96f),
                        Warning.copy(alpha = 0.86f),
                        Danger.copy(alpha = 0.92f),
                    ),
                ),
                topLeft = Offset(horizontalInset, barTop),
                size = Size(barWidth, barHeight),
                cornerRadius = barRadius,
            )

            // The center tick extends 12dp above and below the bar so that zero stays visible even
            // when the marker covers the bar.
            drawLine(
                color = DarkCardBorder.copy(alpha = 0.92f),
                start = Offset(center, barTop - 12.dp.toPx()),
                end = Offset(center, barTop + barHeight + 12.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
            )

            // The line runs from zero to the marker, so its length grows with the size of the
            // bias. It has no visible length when the score is 0.
            drawLine(
                color = magnitudeColor.copy(alpha = 0.4f),
                start = Offset(center, size.height * 0.48f),
                end = Offset(markerX, size.height * 0.48f),
                strokeWidth = 4.dp.toPx(),
                cap = StrokeCap.Round,
            )

            // Draw order matters here: the 15dp halo, then the 9dp white ring, then the 5dp core.
            // Each later circle paints over the earlier ones, so reversing the order would hide
            // the smaller circles.
            drawCircle(
                color = magnitudeColor.copy(alpha = 0.18f),
                radius = 15.dp.toPx(),
                center = Offset(markerX, size.height * 0.48f),
            )
            drawCircle(
                color = Color.White,
                radius = 9.dp.toPx(),
                center = Offset(markerX, size.height * 0.48f),
            )
            drawCircle(
                color = magnitudeColor,
                radius = 5.dp.toPx(),
                center = Offset(markerX, size.height * 0.48f),
            )
        }

        // These captions are fixed text and do not depend on the score. SpaceBetween places them
        // at the bar's two ends and its middle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = strings.biasLeft,
                color = TextMuted,
                fontSize = poleFontSize,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = strings.directionCenter,
                color = TextMuted,
                fontSize = centerFontSize,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = strings.biasRight,
                color = TextMuted,
                fontSize = poleFontSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
