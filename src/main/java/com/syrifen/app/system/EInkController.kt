/*
 * Coordinates turning a reading mode on and off: it checks the required grants, applies and
 * verifies display settings through SystemSettingsManager, saves the config, and starts or stops
 * the overlay service. Timed work runs on a main-thread Handler: debounced applies, the deferred
 * overlay start, and session or preview deadlines. Each is held in a Runnable field so a later
 * call can cancel it. The generation counter rises on every activation and reset, which lets a
 * queued start detect that it is stale. Status text for the UI flows through message, and fail
 * sets a failure flag that recover, activate and reset clear.
 */
package com.syrifen.app.system

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.VisualMode
import com.syrifen.app.service.EInkOverlayService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EInkController {
    /**
     * All delayed tasks below post to the main looper, so they run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pending auto-reset for a timed session or preview; each new scheduling cancels the previous
     * one first, so at most one is queued.
     */
    private var deadline: Runnable? = null
    /**
     * Debounced apply queued by update; null once it has run or been cancelled.
     */
    private var pendingApply: Runnable? = null

    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message.asStateFlow()
    /**
     * True only between a successful preview and keepPreview or reset.
     */
    private val _preview = MutableStateFlow(false)
    val preview: StateFlow<Boolean> = _preview.asStateFlow()
    /**
     * Incremented by activate and reset; a queued overlay start compares it with the value
     * captured when it was queued.
     */
    var generation = 0L
        private set

    /**
     * Clears the failure flag and marks the mode inactive, then restores any journaled system
     * settings. Restore errors and thrown exceptions end up in message instead of propagating. If
     * saturation recovery is still pending afterwards, a reconnect hint is appended to whatever
     * message is current.
     */
    fun recover(context: Context) {
        preserveFailure = false
        // Unlike reset, this only flips the stored flag; it does not stop the overlay service or
        // cancel queued tasks.
        EInkPreferences.getInstance(context).update { it.copy(isEInkActive = false) }
        try {
            if (SystemSettingsManager.hasPendingRecovery(context)) {
                val result = SystemSettingsManager.restoreVerified(context)
                _message.value = if (result.success) {
                    "Recovered your original display settings."
                } else "Recovery needs attention: ${result.errors.joinToString()}"
            }
        } catch (exception: Exception) {
            _message.value = "Recovery needs attention: ${exception.message}"
        }
        SaturationControl.prepareRecovery(context)
        if (SaturationControl.hasPendingRecovery(context)) {
            _message.value = _message.value +
                " App color recovery is pending; reconnect Shizuku color controls in Display Style."
        }
    }

    /**
     * A change to isEInkActive is handed to activate or reset, and nothing else here runs.
     * Otherwise an active config is validated first, so an error leaves preferences unchanged. The
     * edit is saved at once, but applying it to system settings is debounced.
     */
    fun update(context: Context, updater: (EInkConfig) -> EInkConfig) {
        val appContext = context.applicationContext
        val preferences = EInkPreferences.getInstance(appContext)
        val previous = preferences.config
        val next = updater(previous)
        if (next.isEInkActive != previous.isEInkActive) {
            if (next.isEInkActive) activate(appContext, next) else reset(appContext)
            return
        }

        if (next.isEInkActive) {
            val error = validate(appContext, next)
            if (error != null) {
                fail(error)
                return
            }
        }

        preferences.setConfig(next)
        EInkOverlayService.getInstance()?.reconcileSuspension()
        pendingApply?.let(main::removeCallbacks)
        if (next.isEInkActive) {
            val task = Runnable {
                pendingApply = null
                // Reads the latest stored config rather than the captured next, so three edits
                // within 250 ms lead to one apply of the last one. It does nothing if the mode was
                // turned off in the meantime.
                if (preferences.config.isEInkActive) applyOrReset(appContext, preferences.config)
            }
            pendingApply = task
            // Coalesce bursts of changes into one real settings operation.
            main.postDelayed(task, 250)
        }
    }

    /**
     * Runs in this order: validate, apply settings, bump generation, save the active config, then
     * post the overlay start. The service therefore starts only after the settings are applied and
     * saved. Returns false on a validation or apply failure.
     */
    fun activate(context: Context, requested: EInkConfig = EInkPreferences.getInstance(context).config): Boolean {
        // An explicit activation supersedes any queued draft application.
        pendingApply?.let(main::removeCallbacks)
        pendingApply = null
        validate(context, requested)?.let { return fail(it) }
        preserveFailure = false

        // Forces the active flag, so callers may pass a stored config that is still inactive.
        val active = requested.copy(isEInkActive = true)
        // On failure applyOrReset has already called reset and fail, so nothing is saved as
        // active.
        if (!applyOrReset(context, active)) {
            return false
        }

        generation += 1
        EInkPreferences.getInstance(context).setConfig(active)
        val startGeneration = generation
        val task = Runnable {
            pendingStart = null
            // Ignore a stale start if the user reset or started another mode meanwhile.
            if (generation == startGeneration && EInkPreferences.getInstance(context).config.isEInkActive) {
                try {
                    EInkOverlayService.start(context)
                } catch (error: Exception) {
                    // reset runs before fail because reset clears preserveFailure and overwrites
                    // message; in the reverse order the error would be lost.
                    reset(context)
                    fail("Could not start reading mode: ${error.message}")
                }
            }
        }
        // Only the newest start stays queued.
        pendingStart?.let(main::removeCallbacks)
        pendingStart = task
        main.post(task)

        _message.value = when {
            SaturationPolicy.nativeGrayscale(active) ->
                "Android display-wide grayscale settings enabled. Brightness remains under your control."
            active.visualMode == VisualMode.MUTED_COLOR ->
                "Reading mode started. Color-command status is shown below; please check the visible result."
            else -> "Android display setting values verified. Brightness remains under your control."
        }

        // A previous deadline is cancelled even when sessionMinutes is 0, which leaves the session
        // non-expiring. For example, 30 minutes posts a reset after 1,800,000 ms.
        deadline?.let(main::removeCallbacks)
        if (active.sessionMinutes > 0) {
            deadline = Runnable { reset(context.applicationContext) }.also {
                main.postDelayed(it, active.sessionMinutes * 60_000L)
            }
        }
        return true
    }

    /**
     * Set by fail and cleared by recover, activate and reset. onAppColorsRestored checks it so a
     * success message does not overwrite an error.
     */
    private var preserveFailure = false
    private var pendingStart: Runnable? = null

    val hasFailure: Boolean get() = preserveFailure

    /**
     * Returns the message of the first unmet requirement, checked in this order, or null when
     * every check passes. The notification check applies only from API 33, where
     * POST_NOTIFICATIONS is a runtime permission. A pending color recovery blocks every mode until
     * Shizuku control is ready.
     */
    private fun validate(context: Context, requested: EInkConfig): String? = when {
        !SystemSettingsManager.hasWriteSecureSettings(context) ->
            "Grayscale needs system-color access. Open Settings → Permissions & setup → Write Secure Settings and grant it through Shizuku or ADB. Selecting a display style alone does not apply it."
        Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED ->
            "Allow notifications so Emergency Reset stays accessible."
        SaturationControl.hasPendingRecovery(context) && !SaturationControl.isReady() ->
            "Reconnect Shizuku color controls to finish the previous color recovery before starting another mode."
        SaturationPolicy.requiresShizuku(requested) && !SaturationControl.isReady() ->
            "Connect Shizuku color controls for intermediate desaturation, or choose 100% desaturation to use Android grayscale."
        SetupRequirements.overlay(requested) && !SystemSettingsManager.hasOverlayPermission(context) ->
            "Allow Display over other apps for the selected effects."
        SetupRequirements.accessibility(requested) && !SystemSettingsManager.isAccessibilityServiceEnabled(context) ->
            "Enable Scroll & Pacing Engine in Settings → Accessibility. If Android blocks it, open Settings → Apps → E-Ink Ultra → ⋮ → Allow restricted settings first. No reading-mode changes were applied."
        requested.isRefreshRateCapped && !Settings.System.canWrite(context) ->
            "60Hz requires Modify system settings access."
        else -> null
    }

    /**
     * Runs a full activate, then replaces its session deadline with a fixed 15-second reset,
     * whatever sessionMinutes is. If activate fails, nothing more changes here.
     */
    fun preview(context: Context, requested: EInkConfig): Boolean {
        if (!activate(context, requested)) return false
        deadline?.let(main::removeCallbacks)
        _preview.value = true
        deadline = Runnable { reset(context.applicationContext) }.also {
            main.postDelayed(it, 15_000)
        }
        _message.value = "15-second preview. Tap Keep to continue, or settings restore automatically."
        return true
    }

    /**
     * Does nothing unless a preview is running. Swaps the 15-second deadline for the stored
     * session length, which activate has just saved.
     */
    fun keepPreview(context: Context) {
        if (!_preview.value) return
        _preview.value = false
        deadline?.let(main::removeCallbacks)
        deadline = null
        // Keep resumes the saved session; otherwise a normal session remains non-expiring.
        val minutes = EInkPreferences.getInstance(context).config.sessionMinutes
        if (minutes > 0) {
            deadline = Runnable { reset(context.applicationContext) }.also {
                main.postDelayed(it, minutes * 60_000L)
            }
        }
        _message.value = "Reading mode kept. Emergency Reset remains in your notification."
    }

    /**
     * A thrown exception becomes a one-error result. On failure, settings are reset and the apply
     * errors are reported together with any restore errors, without duplicates; the method then
     * returns false.
     */
    private fun applyOrReset(context: Context, config: EInkConfig): Boolean {
        val result = try {
            SystemSettingsManager.applyVerified(context, config)
        } catch (error: Exception) {
            SettingsResult(listOf(error.message ?: "Settings failed"))
        }
        if (!result.success) {
            val recovery = reset(context)
            return fail((result.errors + recovery.errors).distinct().joinToString())
        }
        return true
    }

    /**
     * Runs in this order: clear flags, cancel queued tasks, mark inactive, tear down the overlay
     * and service, then restore app colors and system settings. Returns the restore result so
     * callers can merge its errors.
     */
    fun reset(context: Context): SettingsResult {
        preserveFailure = false
        generation += 1
        _preview.value = false
        pendingApply?.let(main::removeCallbacks)
        pendingApply = null
        deadline?.let(main::removeCallbacks)
        deadline = null
        EInkPreferences.getInstance(context).update {
            it.copy(isEInkActive = false)
        }
        EInkOverlayService.getInstance()?.disableOverlays()
        // Cancelling here keeps a start queued by activate from bringing the service back after
        // this reset.
        pendingStart?.let(main::removeCallbacks)
        pendingStart = null
        EInkOverlayService.getInstance()?.stopSelf()
        SaturationControl.restore(context)

        val result = try {
            SystemSettingsManager.restoreVerified(context)
        } catch (error: Exception) {
            SettingsResult(listOf(error.message ?: "Recovery journal unavailable"))
        }
        _message.value = when {
            result.success && SaturationControl.hasPendingRecovery(context) ->
                "Mode off. App color recovery is pending; keep Shizuku connected or reconnect color controls to finish restoration."
            result.success -> "Original settings restored. Reading mode is off."
            else -> "Mode off; restore needs attention: ${result.errors.joinToString()}. " +
                "Grant the original permission and tap Restore again."
        }
        return result
    }

    /**
     * Reports success only when no failure is preserved, the mode is off and no system-settings
     * recovery is pending; otherwise the current message stays.
     */
    fun onAppColorsRestored(context: Context) {
        if (!preserveFailure &&
            !EInkPreferences.getInstance(context).config.isEInkActive &&
            !SystemSettingsManager.hasPendingRecovery(context)
        ) {
            _message.value = "Original settings and app colors restored. Reading mode is off."
        }
    }

    /**
     * Resets first, then records the given errors merged with any restore errors; distinct drops a
     * message that appears in both lists.
     */
    fun reportFailure(context: Context, errors: List<String>) {
        val recovery = reset(context)
        fail((errors + recovery.errors).distinct().joinToString())
    }

    /**
     * Returns false so callers can write return fail(...).
     */
    private fun fail(message: String): Boolean {
        preserveFailure = true
        _message.value = message
        return false
    }
}
