/*
 * Holds the button label content that the dialogs pass into their buttons' RowScope slots. Each
 * label is a Text with the same size, weight and font, differing only in its string.
 */
package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.abarFontFamily

/** Button label contents used by the dialogs in DentigoUI. */
internal object DialogButtonLabels {
  /**
   * Stored as values, so every dialog reuses the same lambda instead of building a new one on each
   * call.
   */
  val stayInAppLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.stay_in_app),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = abarFontFamily
    )
  }

  val exitAppLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.exit_app),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = abarFontFamily
    )
  }

  /**
   * Same string as widgetPrimerLaterLabel, so changing primer_later changes both dialogs.
   */
  val notificationPrimerLaterLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.primer_later),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = abarFontFamily
    )
  }

  val notificationPrimerAllowLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.notification_primer_allow),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = abarFontFamily
    )
  }

  /**
   * Identical to notificationPrimerLaterLabel apart from the property name.
   */
  val widgetPrimerLaterLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.primer_later),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = abarFontFamily
    )
  }

  val widgetPrimerAddLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.widget_primer_add),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = abarFontFamily
    )
  }
}
