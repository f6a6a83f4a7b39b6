/*
 * Draws a card holding two stat tiles, speed above acceleration. StatsColumn takes value strings
 * already formatted by the caller. It pairs each with a label and unit from LocalStrings and a
 * theme color, then passes them to CompactStatRow. A single isCompact flag is passed down, so the
 * card's padding and spacing and every tile's size, padding and font switch between the two size
 * sets together.
 */
package com.weldalia.monitor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weldalia.monitor.i18n.LocalStrings
import com.weldalia.monitor.ui.theme.Accent
import com.weldalia.monitor.ui.theme.DarkCard
import com.weldalia.monitor.ui.theme.DarkCardBorder
import com.weldalia.monitor.ui.theme.DarkSurface
import com.weldalia.monitor.ui.theme.TextDim
import com.weldalia.monitor.ui.theme.TextMuted
import com.weldalia.monitor.ui.theme.Warning

/**
 * One tile shows the label on top and, below it, the value on the left with its unit on the right.
 * When isCompact is true, the smaller of each size pair is used, for example a 52.dp minimum
 * height instead of 64.dp and 17.sp value text instead of 21.sp.
 */
@Composable
private fun CompactStatRow(
    label: String,
    value: String,
    unit: String,
    color: Color,
    isCompact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The background and border use the same 14.dp rounded shape, so the outline follows the
    // filled corners. Padding comes after both, so it insets the content without shrinking the
    // fill.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (isCompact) 52.dp else 64.dp)
            .background(DarkSurface.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
            .border(1.dp, DarkCardBorder, RoundedCornerShape(14.dp))
            .padding(
                horizontal = if (isCompact) 9.dp else 12.dp,
                vertical = if (isCompact) 7.dp else 9.dp,
            ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(if (isCompact) 4.dp else 8.dp)) {
            Text(
                text = label,
                color = TextMuted,
                fontSize = if (isCompact) 10.sp else 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
            )
            // SpaceBetween pushes the unit to the right edge, and Bottom alignment lines up the
            // small unit text with the bottom of the larger value text.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A monospace font gives every digit the same width, so the value does not shift
                // sideways when its digits change.
                Text(
                    text = value,
                    color = color,
                    fontSize = if (isCompact) 17.sp else 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                )
                // The 2.dp bottom padding lifts the unit slightly above the bottom edge of the
                // row.
                Text(
                    text = unit,
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = TextDim,
                    fontSize = if (isCompact) 10.sp else 11.sp,
                )
            }
        }
    }
}

/**
 * Shows speed and acceleration exactly as the caller formatted them; only labels and units come
 * from LocalStrings.
 */
@Composable
fun StatsColumn(
    speed: String,
    acceleration: String,
    isCompact: Boolean = false,
    extra: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val strings = LocalStrings
    // Padding comes after the background and border, so it insets the tiles inside the 20.dp card
    // outline. It is 12.dp normally and 8.dp when compact.
    Column(
        modifier = modifier
            .background(DarkCard, RoundedCornerShape(20.dp))
            .border(1.dp, DarkCardBorder, RoundedCornerShape(20.dp))
            .padding(if (!isCompact) 12.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(if (isCompact) 5.dp else 8.dp),
    ) {
        // Speed is drawn in the Accent color and the acceleration tile below it in Warning. Both
        // tiles fill the card's width.
        CompactStatRow(
            label = strings.speed,
            value = speed,
            unit = strings.speedUnit,
            color = Accent,
            isCompact = isCompact,
            modifier = Modifier.fillMaxWidth(),
        )
        CompactStatRow(
            label = strings.accel,
            value = acceleration,
            unit = strings.accelUnit,
            color = Warning,
            isCompact = isCompact,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
