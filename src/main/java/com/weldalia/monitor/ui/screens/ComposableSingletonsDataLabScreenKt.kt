@file:Suppress("PrivatePropertyName")

package com.weldalia.monitor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.TextPrimary

// Shared button and label contents for DataLabScreen, named by composable lambda key.
internal object `ComposableSingletons$DataLabScreenKt` {
  /**
   * Each value is held once on this object, so every recomposition reuses the same lambda
   * instance. The RowScope receiver fits slots that expect row content, such as a Button body.
   */
  val `lambda$1611137074`: @Composable RowScope.() -> Unit = {
    Text(
      text = "BACK",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$1178211828`: @Composable RowScope.() -> Unit = {
    Text(
      text = "EXPORT",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Lambdas without a receiver fit label and title slots. This one labels the duration input.
   */
  val `lambda$-479072447`: @Composable () -> Unit = {
    Text(
      text = "Duration seconds",
    )
  }

  val `lambda$1771901719`: @Composable RowScope.() -> Unit = {
    Text(
      text = "GENERATE MOCK SESSION",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$-786254286`: @Composable RowScope.() -> Unit = {
    Text(
      text = "SCAN",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$1174305716`: @Composable RowScope.() -> Unit = {
    Text(
      text = "START",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Danger marks the stopping and destructive actions: STOP, both DELETE labels and the Delete
   * confirmation.
   */
  val `lambda$-1657944853`: @Composable RowScope.() -> Unit = {
    Text(
      text = "STOP",
      color = Danger,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$1146213782`: @Composable () -> Unit = {
    Text(
      text = "Start",
    )
  }

  val `lambda$-1510129459`: @Composable () -> Unit = {
    Text(
      text = "End",
    )
  }

  val `lambda$1839620018`: @Composable () -> Unit = {
    Text(
      text = "Notes",
    )
  }

  val `lambda$747790181`: @Composable RowScope.() -> Unit = {
    Text(
      text = "USE VISIBLE",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$520063587`: @Composable RowScope.() -> Unit = {
    Text(
      text = "ADD STROKE",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$-1457852186`: @Composable RowScope.() -> Unit = {
    Text(
      text = "UPDATE",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$812774493`: @Composable RowScope.() -> Unit = {
    Text(
      text = "DELETE",
      color = Danger,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$-958511087`: @Composable RowScope.() -> Unit = {
    Text(
      text = "LEFT",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$-741377208`: @Composable RowScope.() -> Unit = {
    Text(
      text = "RIGHT",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$198429601`: @Composable () -> Unit = {
    Text(
      text = "Rename session",
    )
  }

  val `lambda$-974354778`: @Composable () -> Unit = {
    Text(
      text = "Session name",
    )
  }

  val `lambda$1554466568`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Save",
    )
  }

  /**
   * This Cancel and the one at the next dialog are separate values, so editing one text leaves the
   * other unchanged. The two DELETE labels work the same way.
   */
  val `lambda$1892754118`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }

  val `lambda$1614396888`: @Composable () -> Unit = {
    Text(
      text = "Delete session",
    )
  }

  /**
   * Plain Delete text without bold sets the dialog confirm apart from the bold row buttons.
   */
  val `lambda$-904135809`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Delete",
      color = Danger,
    )
  }

  val `lambda$2067652541`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }

  val `lambda$-1494822137`: @Composable RowScope.() -> Unit = {
    Text(
      text = "REVIEW",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$-2122786235`: @Composable RowScope.() -> Unit = {
    Text(
      text = "RENAME",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val `lambda$1739601838`: @Composable RowScope.() -> Unit = {
    Text(
      text = "DELETE",
      color = Danger,
      fontWeight = FontWeight.Bold
    )
  }
}
