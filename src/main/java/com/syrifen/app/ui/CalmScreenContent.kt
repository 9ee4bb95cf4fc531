/*
 * Builds the app's main Compose screen, where a top row of page buttons switches between Home,
 * Display Style and Setup, and Home adds a fixed bottom bar of start, preview and reset controls.
 * Config, preview and message state come from EInkPreferences and EInkController flows, collected
 * only while the lifecycle is at least STARTED, and every edit goes back through
 * EInkController.update. A start goes through startCalmScreen, which either calls finishCalmScreen
 * at once or first asks for the notifications permission; the launcher's callback then calls
 * finishCalmScreen with the kind of start stored in previewRequested. finishCalmScreen writes
 * activationError, which Home shows next to EInkController's message, while Setup reads its access
 * flags again on each resume.
 */
package com.syrifen.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syrifen.app.R
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.VisualMode
import com.syrifen.app.system.EInkController
import com.syrifen.app.system.SaturationControl
import com.syrifen.app.system.SetupAccess
import com.syrifen.app.system.SetupRequirements
import com.syrifen.app.system.SystemSettingsManager
import com.syrifen.app.ui.components.ColorIntensityCard
import com.syrifen.app.ui.components.DitheringCard
import com.syrifen.app.ui.components.PaperFinishCard
import com.syrifen.app.ui.components.PermissionStatusCard

/**
 * Takes State holders instead of plain values, so config.value and preview.value are read inside
 * this bar and it recomposes on its own when they change; startCalmScreen and finishCalmScreen
 * write previewRequested and activationError through the same holders CalmScreen shows.
 */
@Composable
private fun CalmScreenContent(
    context: Context,
    config: State<EInkConfig>,
    previewRequested: MutableState<Boolean>,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    prefs: EInkPreferences,
    preview: State<Boolean>,
    activationError: MutableState<String?>,
) {
        Column(
                        modifier = Modifier
                            .navigationBarsPadding()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Shown only while preview.value is true, so it sits above the on/off
                        // toggle just while a preview runs.
                        if (preview.value) Button(
                            onClick = { EInkController.keepPreview(context) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            shape = RoundedCornerShape(28.dp)
                        ) { Text("Keep before/after") }
                        // Toggles Calm Screen: resets when active, otherwise starts a full session
                        Button(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                            shape = RoundedCornerShape(28.dp), onClick = {
                                if (config.value.isEInkActive) {
                                    EInkController.reset(context)
                                } else {
                                    // When notifications are missing, this returns before anything
                                    // starts, and activationError is set later from the launcher's
                                    // callback.
                                    startCalmScreen(context, notifications, previewRequested, prefs, activationError, preview = false)
                                }
                            }
                        ) { Text(if (config.value.isEInkActive) "Turn Calm Screen off" else "Turn on Calm Screen") }
                        // The hint shows only while inactive; a sessionMinutes of 0 means no time
                        // limit, and 25 reads "Turns off after 25 minutes".
                        if (!config.value.isEInkActive) {
                            Text(
                                if (config.value.sessionMinutes == 0) "Stays on until you turn it off"
                                else "Turns off after ${config.value.sessionMinutes} minutes",
                                Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // With Preview hidden while active, SpaceEvenly leaves Reset alone in the
                        // middle of the row.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            if (!config.value.isEInkActive) TextButton(onClick = {
                                startCalmScreen(context, notifications, previewRequested, prefs, activationError, preview = true)
                            }) { Text("Preview") }
                            // Reset stays available whether or not the mode is active.
                            TextButton(onClick = { EInkController.reset(context) }) { Text("Reset") }
                        }
                    }
}

/** The pages the app's own messages send the user to; the "page" extra names one of them. */
private val pages = listOf("Home", "Display Style", "Setup")

/**
 * The main screen, showing one page at a time and starting on startPage. It owns every state
 * object CalmScreenContent takes.
 */
@Composable
fun CalmScreen(startPage: String) {
    val context = LocalContext.current
    // remember keeps one getInstance call for as long as CalmScreen stays in the composition,
    // instead of one per recomposition.
    val prefs = remember { EInkPreferences.getInstance(context) }
    val config = prefs.configFlow.collectAsStateWithLifecycle()
    val preview = EInkController.preview.collectAsStateWithLifecycle()
    val message by EInkController.message.collectAsStateWithLifecycle()
    // Saveable, so the kind of start that was asked survives the activity being recreated while
    // the permission dialog is open.
    val previewRequested = rememberSaveable { mutableStateOf(false) }
    val activationError = rememberSaveable { mutableStateOf<String?>(null) }
    // Granted or refused, the asked start goes on; when refused, validate turns it down with its
    // notifications message.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The callback gets only the Boolean grant, so the kind of start is read from
        // previewRequested: tapping Preview without permission stores true, and the result then
        // starts a preview.
        finishCalmScreen(context, prefs, activationError, previewRequested.value)
    }
    // A startPage outside pages falls to the when's else branch and shows Home's content, but no
    // tab is highlighted and the bottom bar, which checks for "Home" exactly, stays empty.
    var page by rememberSaveable { mutableStateOf(startPage) }
    // Every card edit goes through EInkController.update, so drafts are saved and an active mode
    // re-applies.
    val change: (transform: (EInkConfig) -> EInkConfig) -> Unit = { EInkController.update(context, it) }
    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().statusBarsPadding(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // The order of pages is the tab order, and each name is both the label and the key
                // the when below matches.
                pages.forEach { name ->
                    TextButton(onClick = { page = name }) {
                        // Only the current page's tab uses the primary color; the others use
                        // secondary.
                        Text(name, color = if (page == name) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary)
                    }
                }
            }
        },
        // Home's start controls stay below the page instead of scrolling with it.
        bottomBar = {
            if (page == "Home") CalmScreenContent(context, config, previewRequested, notifications, prefs, preview, activationError)
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (page) {
                "Display Style" -> {
                    // All four cards get the same config snapshot and the same change callback,
                    // shown in this order.
                    ColorIntensityCard(config.value, change)
                    PaperFinishCard(config.value, change)
                    DitheringCard(config.value, change)
                    PaperBuildupCard(config.value, change)
                }
                "Setup" -> SetupPage(config.value, change)
                else -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        LeafBadge(Modifier.size(48.dp))
                        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                    }
                    // An empty message shows nothing here.
                    if (message.isNotEmpty()) Text(message, style = MaterialTheme.typography.bodyMedium)
                    // A refused start copies the message, so the error shows apart only once a later
                    // message replaces it.
                    activationError.value?.takeIf { it != message }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // ComparisonPreview is redrawn from the current config on every change.
                    ComparisonPreview(config.value)
                    // Two tiles per row, in VisualMode order.
                    VisualMode.values().toList().chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            row.forEach { mode ->
                                DisplayTile(mode.title, mode, config.value.visualMode, Modifier.weight(1f)) { EInkController.update(context, it) }
                            }
                        }
                    }
                    WidgetGallery(config.value)
                }
            }
        }
    }
}

/**
 * Android reports no grant changes, so the access flags are read again on every resume and when
 * PermissionStatusCard asks; the Shizuku color connection is followed live.
 */
@Composable
private fun SetupPage(config: EInkConfig, change: (transform: (EInkConfig) -> EInkConfig) -> Unit) {
    val context = LocalContext.current
    // The first read happens at composition, before any resume.
    var access by remember { mutableStateOf(setupAccess(context)) }
    // Runs on every ON_RESUME, so access is read again after the user comes back from a system
    // settings screen; there is nothing to undo on pause, so onPauseOrDispose is empty.
    LifecycleResumeEffect(Unit) {
        access = setupAccess(context)
        onPauseOrDispose { }
    }
    val colors by SaturationControl.ready.collectAsStateWithLifecycle()
    // copy replaces the snapshot's colors flag with the live one, so when SaturationControl.ready
    // turns true the missing list updates without waiting for a resume.
    val missing = SetupRequirements.missing(config, access.copy(colors = colors))
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${config.visualMode.title} still needs", style = MaterialTheme.typography.titleMedium)
            // An empty list gives the ready line; otherwise each missing item gets its own bullet.
            if (missing.isEmpty()) Text("Nothing. It is ready to turn on.", color = MaterialTheme.colorScheme.primary)
            missing.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
        }
    }
    // The refresh button reads every flag again, not only the three this card shows.
    PermissionStatusCard(access.secure, access.overlay, access.accessibility, onRefreshPermissions = { access = setupAccess(context) })
    ShizukuGuide(config, change)
}

/**
 * Each call queries the system and SaturationControl anew; nothing is cached between calls.
 */
private fun setupAccess(context: Context) = SetupAccess(
    secure = SystemSettingsManager.hasWriteSecureSettings(context),
    notifications = notificationsAllowed(context),
    colors = SaturationControl.isReady(),
    overlay = SystemSettingsManager.hasOverlayPermission(context),
    accessibility = SystemSettingsManager.isAccessibilityServiceEnabled(context),
    modifySystem = Settings.System.canWrite(context),
    colorRecovery = SaturationControl.hasPendingRecovery(context),
)

/** The check validate makes: before API 33 notifications need no runtime permission. */
private fun notificationsAllowed(context: Context) = Build.VERSION.SDK_INT < 33 ||
    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/**
 * Starts a full session, or the 15-second preview when preview is true. Without notifications it
 * first asks for them; previewRequested remembers which start was asked, for the launcher's result.
 */
fun startCalmScreen(
    context: Context,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    previewRequested: MutableState<Boolean>,
    prefs: EInkPreferences,
    activationError: MutableState<String?>,
    preview: Boolean,
) {
    // Asking only when the check fails means a start with permission already granted never opens
    // the dialog.
    if (!notificationsAllowed(context)) {
        // Stored before launching, because the launcher's result carries no trace of which start
        // was asked.
        previewRequested.value = preview
        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else finishCalmScreen(context, prefs, activationError, preview)
}

/** activationError is null after a start and holds EInkController's message after a refusal. */
private fun finishCalmScreen(context: Context, prefs: EInkPreferences, activationError: MutableState<String?>, preview: Boolean) {
    // A preview is given prefs.config directly, while activate takes only the context.
    val started = if (preview) EInkController.preview(context, prefs.config) else EInkController.activate(context)
    // The message is read right after the call, so a refusal keeps whatever message EInkController
    // holds at that moment, and a successful start clears any earlier error.
    activationError.value = if (started) null else EInkController.message.value
}
