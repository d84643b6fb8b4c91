/*
 * Defines fixed light and dark Material 3 colour schemes and a theme composable that picks one of
 * them, by default following the system dark setting, and wraps the given content in
 * MaterialTheme.
 */
package com.jallador.core

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's sky-blue brand (the launcher icon's #1E88E5). Each "on" colour keeps at least 4.5:1
 * contrast with the colour it is drawn on; Material fills in the remaining roles.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD4E3FF),
    onPrimaryContainer = Color(0xFF001C3A),
    secondary = Color(0xFF535F70),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD7E3F8),
    onSecondaryContainer = Color(0xFF101C2B),
    background = Color(0xFFF9F9FF),
    onBackground = Color(0xFF191C20),
    surface = Color(0xFFF9F9FF),
    onSurface = Color(0xFF191C20),
    surfaceVariant = Color(0xFFDFE2EB),
    onSurfaceVariant = Color(0xFF43474E),
    surfaceContainerHigh = Color(0xFFE7E8EE),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
)

/**
 * The dark scheme sets the same roles and mirrors the light one: light containers reappear as dark
 * on-colours, e.g. light primaryContainer D4E3FF is dark onPrimaryContainer, and light
 * onSurfaceVariant is dark surfaceVariant.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA5C8FF),
    onPrimary = Color(0xFF00315E),
    primaryContainer = Color(0xFF004785),
    onPrimaryContainer = Color(0xFFD4E3FF),
    secondary = Color(0xFFBBC7DB),
    onSecondary = Color(0xFF253140),
    secondaryContainer = Color(0xFF3B4858),
    onSecondaryContainer = Color(0xFFD7E3F8),
    background = Color(0xFF111318),
    onBackground = Color(0xFFE2E2E9),
    surface = Color(0xFF111318),
    onSurface = Color(0xFFE2E2E9),
    surfaceVariant = Color(0xFF43474E),
    onSurfaceVariant = Color(0xFFC3C6CF),
    surfaceContainerHigh = Color(0xFF282A2F),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
)

/**
 * Unless a caller passes darkTheme, the system dark-mode setting decides, so a preview or test can
 * force either scheme.
 */
@Composable
fun SkyzooTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Only the colour scheme is set; typography and shapes stay at the Material defaults.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
