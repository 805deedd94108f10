package com.evlalia.near.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * MainActivity saves the mode by its constant name, so renaming a constant loses a saved choice.
 */
enum class NearThemeMode { SYSTEM, LIGHT, DARK }

@Composable
fun NearTheme(
    themeMode: NearThemeMode = NearThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    val dark = when (themeMode) {
        NearThemeMode.SYSTEM -> isSystemInDarkTheme()
        NearThemeMode.LIGHT -> false
        NearThemeMode.DARK -> true
    }
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
