/*
 * Builds the app's Material 3 theme from the light color scheme and typography defined alongside,
 * so composables inside AdjustTheme read these values through MaterialTheme.
 */
package cn.torrotec.app.core.design

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun AdjustTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AdjustColorScheme,
        typography = AdjustTypography,
        content = content,
    )
}

/**
 * Slots not named here keep the lightColorScheme defaults.
 */
private val AdjustColorScheme: ColorScheme = lightColorScheme(
    primary = ADColors.primary,
    surface = ADColors.surface,
    background = ADColors.background,
    onPrimary = ADColors.surface,
    onBackground = ADColors.textPrimary,
    onSurface = ADColors.textPrimary
)
