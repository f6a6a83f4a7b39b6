/*
 * Holds the fixed text content for DataLab screen controls as composable lambdas kept in one
 * object, so each is built once and passed by reference wherever a slot needs it. Entries typed
 * RowScope.() -> Unit fit the content slot of Material3 buttons, while plain () -> Unit entries
 * fit label and title slots. Styling shows each control's role: bold uppercase text for main
 * actions, white on some and TextPrimary on others, and Danger on stop and delete. Dialog entries
 * keep the default Text style.
 */
package com.weldalia.monitor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.weldalia.monitor.ui.theme.Danger
import com.weldalia.monitor.ui.theme.TextPrimary

// Shared button and label contents for DataLabScreen.
internal object DataLabLabels {
  val backButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "BACK",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val exportButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "EXPORT",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * No color or weight is set, so the text takes the surrounding LocalContentColor and text style,
   * and the slot it is placed in decides its look.
   */
  val durationSecondsLabel: @Composable () -> Unit = {
    Text(
      text = "Duration seconds",
    )
  }

  val generateMockSessionButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "GENERATE MOCK SESSION",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  val scanButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "SCAN",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  val startButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "START",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * START and STOP differ in color as well as in text: Danger here, TextPrimary for START.
   */
  val stopButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "STOP",
      color = Danger,
      fontWeight = FontWeight.Bold
    )
  }

  val startLabel: @Composable () -> Unit = {
    Text(
      text = "Start",
    )
  }

  val endLabel: @Composable () -> Unit = {
    Text(
      text = "End",
    )
  }

  val notesLabel: @Composable () -> Unit = {
    Text(
      text = "Notes",
    )
  }

  val useVisibleButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "USE VISIBLE",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val addStrokeButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "ADD STROKE",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  val updateButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "UPDATE",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * This has the same text and style as deleteSessionButton but is a separate value, so restyling
   * one leaves the other unchanged.
   */
  val deleteLabelButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "DELETE",
      color = Danger,
      fontWeight = FontWeight.Bold
    )
  }

  val leftButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "LEFT",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val rightButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "RIGHT",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val renameSessionTitle: @Composable () -> Unit = {
    Text(
      text = "Rename session",
    )
  }

  val sessionNameLabel: @Composable () -> Unit = {
    Text(
      text = "Session name",
    )
  }

  /**
   * Save and the two Cancel entries set no color or weight, so they show in the default style of
   * the slot they are placed in.
   */
  val saveButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "Save",
    )
  }

  val cancelRenameButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }

  val deleteSessionTitle: @Composable () -> Unit = {
    Text(
      text = "Delete session",
    )
  }

  /**
   * Only the color is set here, not bold. This confirm entry keeps the same weight as the other
   * dialog buttons but stands out in Danger.
   */
  val confirmDeleteButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "Delete",
      color = Danger,
    )
  }

  val cancelDeleteButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }

  val reviewButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "REVIEW",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  val renameButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "RENAME",
      color = TextPrimary,
      fontWeight = FontWeight.Bold
    )
  }

  val deleteSessionButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "DELETE",
      color = Danger,
      fontWeight = FontWeight.Bold
    )
  }
}
