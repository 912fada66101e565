/*
 * Builds one dark Material 3 scheme from PunchColors plus white and black; PunchTheme hands it to
 * MaterialTheme so any content inside reads these colors from MaterialTheme.colorScheme.
 */
package com.solsario.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Created once at top level; roles not named here keep darkColorScheme's default values.
 */
private val PunchDarkColorScheme = darkColorScheme(
    primary = PunchColors.accent,
    onPrimary = PunchColors.cardDark,
    secondary = PunchColors.overlayPurple,
    onSecondary = Color.White,
    tertiary = PunchColors.cardGreen,
    onTertiary = Color.White,
    background = Color.Black,
    onBackground = Color.White,
    surface = PunchColors.surface,
    onSurface = Color.White,
    error = PunchColors.stopRed,
    onError = Color.White,
)

@Composable
fun PunchTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = PunchDarkColorScheme,
        content = content
    )
}
