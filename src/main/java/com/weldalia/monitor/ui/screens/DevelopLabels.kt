/*
 * Holds two button content lambdas whose RowScope receiver fits the Material3 button content slot.
 * Both use bold 12 sp text, and only RESTORE AUTO sets Danger, while CLEAR LOG takes its host's
 * content color.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.weldalia.monitor.ui.theme.Danger

// Shared button contents for DevelopScreen.
internal object DevelopLabels {
  val clearLogButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "CLEAR LOG",
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold
    )
  }

  val restoreAutoButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "RESTORE AUTO",
      color = Danger,
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold
    )
  }
}
