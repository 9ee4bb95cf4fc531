/*
 * Renders a setup card that shows whether the secure-settings, overlay, accessibility and optional
 * modify-system-settings grants are in place. Each missing grant gets a button that opens the
 * matching system screen; for secure settings the button either runs a Shizuku grant or toggles an
 * ADB instruction panel. The caller supplies three of the grant flags and re-checks them when
 * asked through onRefreshPermissions, while Shizuku availability and the modify-system flag are
 * polled here on first composition and again on each resume. PermissionRow draws every row the
 * same way, and a final button copies a plain-text diagnostics report to the clipboard.
 */
package com.syrifen.app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.service.EInkAccessibilityService
import com.syrifen.app.system.EInkController
import com.syrifen.app.system.SaturationControl
import com.syrifen.app.system.ShizukuManager
import com.syrifen.app.system.SystemSettingsManager

/**
 * hasSecureSettings, hasOverlay and hasAccessibility are only read here, so rows turn green only
 * when the caller passes fresh values. The card never re-checks those three itself, except inside
 * the diagnostics text.
 */
@Composable
fun PermissionStatusCard(
    hasSecureSettings: Boolean,
    hasOverlay: Boolean,
    hasAccessibility: Boolean,
    onRefreshPermissions: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Computed once, because remember has no key. The AnimatedVisibility at the end also checks
    // !hasSecureSettings, so the guide hides as soon as the grant arrives even if this flag stays
    // true.
    var showAdbGuide by remember { mutableStateOf(!hasSecureSettings) }
    // Seeded once at first composition. Without the resume effect below, it would stay stale after
    // the user starts Shizuku while this screen is in the background.
    var isShizukuAvailable by remember { mutableStateOf(ShizukuManager.isShizukuAvailable()) }
    // Held locally because the caller does not pass this grant; the fourth row reads it.
    var canModifySystem by remember { mutableStateOf(Settings.System.canWrite(context)) }
    // Latest message from a Shizuku grant attempt. While it is null the status line below is not
    // drawn, and nothing in this function sets it back to null.
    var shizukuStatusMessage by remember { mutableStateOf<String?>(null) }

    // Re-poll after the user returns from the system settings screens.
    LifecycleResumeEffect(Unit) {
        isShizukuAvailable = ShizukuManager.isShizukuAvailable()
        canModifySystem = Settings.System.canWrite(context)
        // Nothing needs undoing on pause; LifecycleResumeEffect requires an onPauseOrDispose
        // result, so an empty one is returned.
        onPauseOrDispose { }
    }
    
    // The optional modify-system grant is left out, so the badge reads ALL GRANTED even while
    // canModifySystem is false.
    val allGranted = hasSecureSettings && hasOverlay && hasAccessibility
    
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Permissions & setup",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp
                )
                
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = if (allGranted) Color(0xFF1E3A1E) else Color(0xFF3D321A)
                ) {
                    AllGrantedBadge(allGranted)
                }
            }
            
            Spacer(modifier = Modifier.height(14.dp))
            
            // PERMISSION 1: WRITE_SECURE_SETTINGS
            val actionLabel = if (isShizukuAvailable) "1-Tap Shizuku" else "ADB Setup"
            // The label and the click behaviour both follow the polled Shizuku flag. A resume that
            // flips isShizukuAvailable switches this button between a direct grant and toggling
            // the ADB guide.
            PermissionRow(
                title = "Write Secure Settings",
                subtitle = "Monochrome, 60Hz limit, slow animation scales",
                isGranted = hasSecureSettings,
                actionLabel = actionLabel
            ) {
                if (isShizukuAvailable) {
                    // The success flag is not used. The message is shown whatever the outcome, and
                    // onRefreshPermissions asks the caller to re-check, so only hasSecureSettings
                    // decides whether the row turns green.
                    ShizukuManager.grantSecureSettingsViaShizuku(context) { success, msg ->
                        shizukuStatusMessage = msg
                        onRefreshPermissions()
                    }
                } else {
                    // Toggling rather than setting lets the same button close the guide again.
                    showAdbGuide = !showAdbGuide
                }
            }

            // Appears only after a Shizuku attempt has produced a message.
            shizukuStatusMessage?.let { msg ->
                Text(
                    msg,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 28.dp, bottom = 6.dp)
                )
            }
            
            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            
            // PERMISSION 2: SYSTEM ALERT WINDOW
            PermissionRow(
                title = "Display Over Other Apps",
                subtitle = "Paper tint filter & e-ink refresh flash layer",
                isGranted = hasOverlay,
                actionLabel = "Grant"
            ) {
                // The resulting grant reaches this card only through hasOverlay from the caller;
                // the resume effect above does not refresh it.
                val intent = SystemSettingsManager.createOverlaySettingsIntent(context)
                context.startActivity(intent)
            }
            
            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            
            // PERMISSION 3: ACCESSIBILITY
            PermissionRow(
                title = "Scroll & Pacing Engine",
                subtitle = "Required for app color tracking, paper effects and protected-app bypass",
                isGranted = hasAccessibility,
                actionLabel = "Enable"
            ) {
                // As with the overlay row, hasAccessibility must be re-checked by the caller after
                // the user returns from settings.
                val intent = SystemSettingsManager.createAccessibilitySettingsIntent()
                context.startActivity(intent)
            }
            // The restricted-settings help is shown only while accessibility is off, and
            // disappears once the caller reports it enabled.
            if (!hasAccessibility) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Seeing ‘Controlled by Restricted Setting’ or ‘App was denied access’?",
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    "Android can block accessibility for downloaded APKs. Open App info below, then ⋮ → Allow restricted settings and confirm. Return here, tap Enable, and turn on E-Ink Ultra Scroll & Pacing Engine. Menu wording can vary by phone.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary
                )
                Text(
                    "The engine tracks the foreground app and scroll events so effects can pause on protected screens. It is configured without screen-content retrieval or key filtering. Android requires you to approve this access yourself.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary
                )
                // The package: URI opens this app's own App info page, which is where the menu
                // described above is found.
                OutlinedButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Open App Info") }
            }

            // Unlike the two dividers above, this one keeps the default divider colour.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 10.dp)
            )

            // PERMISSION 4: WRITE_SETTINGS
            PermissionRow(
                title = "Modify system settings (optional)",
                subtitle = "Only needed for the 60Hz cap; brightness is never changed",
                isGranted = canModifySystem,
                actionLabel = "Grant"
            ) {
                // The package: URI targets this app's own toggle. When the user comes back, the
                // resume effect re-reads canWrite, so this row updates without involving the
                // caller.
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            }

            // The report is built at click time, so every line reflects the state at that moment.
            // Secure settings, overlay and accessibility are queried fresh here instead of using
            // the card's parameters.
            OutlinedButton(
                onClick = {
                    val diagnostics = buildString {
                        appendLine("E-Ink Ultra 1.5.2-paper-efficiency")
                        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                        // The next lines print desaturation as 100 minus saturationPercent; for
                        // example, a saturationPercent of 30 prints as 70%.
                        val config = EInkPreferences.getInstance(context).config
                        val resolver = context.contentResolver
                        appendLine("Active: ${config.isEInkActive}; style: ${config.visualMode}; session: ${config.sessionMinutes} min")
                        appendLine("Desaturation: ${100 - config.saturationPercent}%; display-wide compatibility: ${config.displayWideMuted}; warmth: ${config.paperWarmth}; grain: ${config.paperGrainIntensity}; grain size: ${config.paperGrainSize}")
                        appendLine("Engine connected: ${EInkAccessibilityService.connected}; current package: ${EInkAccessibilityService.currentPackage}")
                        appendLine("Secure settings: ${SystemSettingsManager.hasWriteSecureSettings(context)}")
                        appendLine("Overlay: ${SystemSettingsManager.hasOverlayPermission(context)}; accessibility: ${SystemSettingsManager.isAccessibilityServiceEnabled(context)}")
                        appendLine("Notifications: ${NotificationManagerCompat.from(context).areNotificationsEnabled()}")
                        appendLine("Shizuku running: ${ShizukuManager.isShizukuAvailable()}; colors connected: ${SaturationControl.isReady()}")
                        // Settings.Secure.getString returns the raw stored text, so a key that was
                        // never set prints as null.
                        appendLine("Color correction enabled: ${Settings.Secure.getString(resolver, "accessibility_display_daltonizer_enabled")}; mode: ${Settings.Secure.getString(resolver, "accessibility_display_daltonizer")}")
                        appendLine("Protected-app pause: ${SystemSettingsManager.isSuspended}")
                        appendLine("Status: ${EInkController.message.value}")
                        // Uses append, not appendLine, so the text SaturationControl.diagnostics
                        // returns ends the report exactly as it is.
                        append(SaturationControl.diagnostics())
                    }
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("E-Ink Ultra diagnostics", diagnostics))
                    Toast.makeText(context, "Diagnostics copied", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Copy diagnostics to share") }

            // Declared last in the column, so the guide expands below the diagnostics button.
            AnimatedVisibility(visible = showAdbGuide && !hasSecureSettings) {
                AdbGuideContent(context = context)
            }
        }
    }
}

/**
 * The left side takes weight 1f so long subtitles wrap instead of pushing the button off the row.
 * The button is drawn only when isGranted is false, so a granted row has nothing to tap.
 */
@Composable
private fun PermissionRow(
    title: String,
    subtitle: String,
    isGranted: Boolean,
    actionLabel: String,
    onAction: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so the state is conveyed by the icon shape and tint
            // alone.
            Icon(
                if (isGranted) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isGranted) MaterialTheme.colorScheme.primary else Color(0xFF8B6B15)
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        
        if (!isGranted) {
            Spacer(Modifier.width(8.dp))
            // heightIn keeps the button at least 48dp tall, while the small content padding keeps
            // it narrow beside the text.
            OutlinedButton(
                onClick = onAction,
                modifier = Modifier.heightIn(min = 48.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
                shape = RoundedCornerShape(4.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(actionLabel, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun AllGrantedBadge(allGranted: Boolean) {
    // Light text for the dark badge colours the caller's Surface sets.
    Text(
        if (allGranted) "ALL GRANTED" else "SETUP NEEDED",
        color = if (allGranted) Color(0xFFA5D6A7) else Color(0xFFFFD54F),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/**
 * The same command string is both displayed and copied, so the two cannot differ. It is fetched
 * from ShizukuManager each time the guide composes.
 */
@Composable
private fun AdbGuideContent(context: Context) {
    val command = ShizukuManager.getAdbCommand(context)
    Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("ADB setup", style = MaterialTheme.typography.titleSmall)
        Text(
            "On a computer with ADB, connect this phone with USB debugging on and run:",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary
        )
        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Text(command, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.padding(10.dp))
        }
        // Replaces the current primary clip with the command, then confirms with a short toast.
        OutlinedButton(
            onClick = {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("ADB command", command))
                Toast.makeText(context, "Command copied", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Copy command") }
    }
}
