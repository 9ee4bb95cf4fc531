/*
 * Supplies the app's Material 3 theme. SyriFenTheme picks one of two fixed color schemes from its
 * dark flag and pairs it with one custom type scale, so every screen wrapped in it shares the same
 * colors and text styles.
 */
package com.syrifen.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Fixed light and dark palettes in a soft ink/paper vocabulary. No dynamic colors
// are used, so the app presents one calm identity instead of echoing wallpapers.
private val Light = lightColorScheme(
    primary = Color(0xFF34735E), onPrimary = Color.White,
    primaryContainer = Color(0xFFE1EFE4), onPrimaryContainer = Color(0xFF234D3E),
    secondary = Color(0xFF626D7D), onSecondary = Color.White,
    secondaryContainer = Color(0xFFE1EBE2), onSecondaryContainer = Color(0xFF254D3B),
    background = Color(0xFFFAF7F1), onBackground = Color(0xFF182A3B),
    surface = Color(0xFFFFFDFA), onSurface = Color(0xFF182A3B),
    surfaceVariant = Color(0xFFF0EEE7), onSurfaceVariant = Color(0xFF626D7D),
    outline = Color(0xFF89948D), outlineVariant = Color(0xFFE4E8DF)
)
/**
 * Dark counterpart of Light. It sets the same sixteen color roles, so switching modes changes tone
 * without dropping any role that Light defines.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFA5D6BC), onPrimary = Color(0xFF153C2E),
    primaryContainer = Color(0xFF254A3B), onPrimaryContainer = Color(0xFFD8EDDC),
    secondary = Color(0xFFB2BECA), onSecondary = Color(0xFF1A2937),
    secondaryContainer = Color(0xFF354B3E), onSecondaryContainer = Color(0xFFD8EDDC),
    background = Color(0xFF17211E), onBackground = Color(0xFFE8EEE7),
    surface = Color(0xFF202D28), onSurface = Color(0xFFE8EEE7),
    surfaceVariant = Color(0xFF2B3832), onSurfaceVariant = Color(0xFFB5C2B9),
    outline = Color(0xFF91A096), outlineVariant = Color(0xFF3A4B41)
)

// A quiet type scale. Headlines and titles use the sans-serif face; body text keeps
// the default face at a generous line height.
private val CalmTypography = Typography(
    headlineLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 30.sp, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 32.sp),
    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 23.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 21.sp)
)

/**
 * Wrap screen content in this. The darkTheme default reads the system setting during composition,
 * and passing an explicit value overrides it.
 */
@Composable
fun SyriFenTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Roles and styles not set above, such as tertiary colors, error colors or display text, fall
    // back to the Material 3 defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        typography = CalmTypography,
        content = content
    )
}
