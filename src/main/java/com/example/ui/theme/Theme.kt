/*
 * Defines the app's font family and a light Material colour scheme built from colour resources,
 * then wraps content in MaterialTheme with that scheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.R

/**
 * Normal, SemiBold and Bold each map to one font file; any other requested weight is matched to
 * one of these three.
 */
val abarFontFamily = FontFamily(
    Font(R.font.abar_regular, FontWeight.Normal),
    Font(R.font.abar_semibold, FontWeight.SemiBold),
    Font(R.font.abar_bold, FontWeight.Bold),
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    // colorResource reads resources during composition, so the scheme is built inside the
    // composable. Ink serves both background and surface text, and slots not listed keep
    // lightColorScheme's defaults.
    val colorScheme = lightColorScheme(
        primary = colorResource(R.color.dentigo_primary),
        onPrimary = colorResource(R.color.white),
        primaryContainer = colorResource(R.color.dentigo_primary_light),
        onPrimaryContainer = colorResource(R.color.dentigo_primary_dark),
        background = colorResource(R.color.dentigo_base),
        onBackground = colorResource(R.color.dentigo_ink),
        surface = colorResource(R.color.dentigo_surface),
        onSurface = colorResource(R.color.dentigo_ink),
        scrim = colorResource(R.color.black),
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}
