/*
 * Compose screens drawn over or instead of the web page. There is a splash that fades out once the
 * page is ready and then calls back, and an offline screen whose message and retry button follow
 * two caller flags. There is also a loading overlay, plus three dialogs that each feed their
 * strings and labels into one private card. None of them holds its own state beyond the splash's
 * fade value; every choice and action comes from parameters.
 */
package com.example.ui

import androidx.annotation.StringRes
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.abarFontFamily

/** The brand image and the app name; fades out once the first page is ready. */
@Composable
fun SplashScreen(
    modifier: Modifier = Modifier,
    pageReady: Boolean,
    onExitAnimationFinished: () -> Unit,
) {
    // Remembered, so recomposition keeps the fade's progress instead of resetting it to fully
    // opaque.
    val alpha = remember { Animatable(1f) }
    // The effect restarts whenever pageReady changes, and a false value does nothing, so the
    // splash stays opaque until the page is ready.
    LaunchedEffect(pageReady) {
        if (pageReady) {
            // Suspends until alpha reaches 0. If pageReady changes mid-fade the effect is
            // cancelled, so onExitAnimationFinished below is skipped for that run.
            animateExitAlpha(alpha)
            onExitAnimationFinished()
        }
    }
    // Alpha is read inside the graphicsLayer block, so each frame only redraws. The background
    // comes after the layer, so it fades together with the content.
    Box(
        modifier = modifier
            .graphicsLayer { this.alpha = alpha.value }
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // No content description: the image is decorative and the app name text carries the
            // meaning.
            Image(
                painter = painterResource(R.drawable.splash_mascot),
                contentDescription = null,
                modifier = Modifier.size(120.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = abarFontFamily,
            )
        }
    }
}

/**
 * Stateless. isSlowOrVpnConnection chooses between the two body messages, and isRetrying disables
 * the button and swaps its label, so taps are ignored while a retry runs.
 */
@Composable
fun OfflineScreen(
    isSlowOrVpnConnection: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    isRetrying: Boolean = false,
) {
    // Background is applied before padding, so the colour also fills the 32dp padding.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.offline_title),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = abarFontFamily,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(if (isSlowOrVpnConnection) R.string.offline_slow_body else R.string.offline_body),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 15.sp,
            fontFamily = abarFontFamily,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // enabled is false while retrying, so onRetry cannot fire twice for one attempt.
        Button(onClick = onRetry, enabled = !isRetrying) {
            Text(
                text = stringResource(if (isRetrying) R.string.offline_retrying else R.string.retry_btn),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = abarFontFamily,
            )
        }
    }
}

/**
 * A spinner and a loading text over the theme scrim at 30% alpha; the caller decides size and when
 * it shows.
 */
@Composable
fun LoadingOverlay(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.3f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(12.dp))
            // onPrimary is used for the text because it sits on the darkened scrim, not on the
            // primary colour.
            Text(
                text = stringResource(R.string.loading_text),
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 15.sp,
                fontFamily = abarFontFamily,
            )
        }
    }
}

/**
 * Confirm maps to leaving the app and dismiss to staying.
 */
@Composable
fun DentigoExitDialog(onConfirmExit: () -> Unit, onDismiss: () -> Unit) {
    DentigoDialogCard(
        title = R.string.exit_dialog_title,
        message = R.string.exit_dialog_message,
        dismissLabel = DialogButtonLabels.stayInAppLabel,
        confirmLabel = DialogButtonLabels.exitAppLabel,
        onDismiss = onDismiss,
        onConfirm = onConfirmExit,
    )
}

/**
 * Confirm maps to onEnable and dismiss to the shared later label.
 */
@Composable
fun DentigoNotificationPrimerDialog(onEnable: () -> Unit, onDismiss: () -> Unit) {
    DentigoDialogCard(
        title = R.string.notification_primer_title,
        message = R.string.notification_primer_message,
        dismissLabel = DialogButtonLabels.notificationPrimerLaterLabel,
        confirmLabel = DialogButtonLabels.notificationPrimerAllowLabel,
        onDismiss = onDismiss,
        onConfirm = onEnable,
    )
}

/**
 * Confirm maps to onAdd; dismiss uses the same later string as the notification primer.
 */
@Composable
fun DentigoWidgetPrimerDialog(onAdd: () -> Unit, onDismiss: () -> Unit) {
    DentigoDialogCard(
        title = R.string.widget_primer_title,
        message = R.string.widget_primer_message,
        dismissLabel = DialogButtonLabels.widgetPrimerLaterLabel,
        confirmLabel = DialogButtonLabels.widgetPrimerAddLabel,
        onDismiss = onDismiss,
        onConfirm = onAdd,
    )
}

/** A card over a scrim that takes the touches meant for the page below. */
@Composable
private fun DentigoDialogCard(
    @StringRes title: Int,
    @StringRes message: Int,
    dismissLabel: @Composable RowScope.() -> Unit,
    confirmLabel: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The empty click handler with no indication also means taps outside the card do not dismiss
    // it; only the two buttons call back.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // Padding comes after fillMaxWidth, so the card stays 24dp in from each side of the full
        // width.
        Card(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(
                    text = stringResource(title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = abarFontFamily,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(message),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontFamily = abarFontFamily,
                )
                Spacer(Modifier.height(20.dp))
                // spacedBy with Alignment.End packs both buttons to the right, 12dp apart, dismiss
                // left of confirm.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                ) {
                    // Dismiss is a low-emphasis text button and confirm a filled one; each
                    // forwards its callback unchanged.
                    TextButton(onClick = onDismiss, content = dismissLabel)
                    Button(onClick = onConfirm, content = confirmLabel)
                }
            }
        }
    }
}
