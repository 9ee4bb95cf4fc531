/*
 * Keeps the reading configuration in private SharedPreferences and exposes it as a StateFlow of
 * EInkConfig. The first getInstance call builds the single instance, which runs the one-time
 * migrations and loads every key into the flow's initial value. setConfig and update both write
 * the whole config with a synchronous commit and only then publish it, so readers of config and
 * collectors of configFlow see a value that is already stored. Later reads come from the flow, not
 * from the file.
 */
package com.syrifen.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistent store for E-Ink Ultra configuration using SharedPreferences.
 */
class EInkPreferences private constructor(context: Context) {
    /**
     * Taking applicationContext keeps the process-wide singleton from holding on to an activity or
     * other short-lived context passed to getInstance.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * loadConfig runs here during construction, so the disk reads and any migration commits happen
     * on whichever thread first calls getInstance.
     */
    private val _configFlow = MutableStateFlow(loadConfig())
    val configFlow: StateFlow<EInkConfig> = _configFlow.asStateFlow()

    val config: EInkConfig
        get() = _configFlow.value

    /**
     * Saving comes first: if the commit fails, check throws IllegalStateException before the flow
     * changes, so observers never see a config that was not stored.
     */
    fun setConfig(value: EInkConfig) {
        saveConfig(value)
        _configFlow.value = value
    }

    /**
     * Same save-then-publish order as setConfig, with the new value computed by block from the
     * value currently in the flow.
     */
    fun update(block: (EInkConfig) -> EInkConfig) {
        val updated = block(_configFlow.value)
        saveConfig(updated)
        _configFlow.value = updated
    }

    private fun loadConfig(): EInkConfig {
        // A fresh store has neither the visual mode key nor the migration flag. This must be read
        // before the next block runs, because that block writes the flag and would make every
        // install look like an upgrade.
        val firstRun = !prefs.contains(KEY_VISUAL_MODE) &&
            !prefs.getBoolean("reliability_migration_v2", false)
        // Runs once per store, while reliability_migration_v2 is unset: turns off the active
        // switch and the listed feature switches, resets the speed preset to NORMAL and grain to
        // 0, and sets the flag in the same commit so the step is not repeated. check throws if the
        // commit returns false.
        if (!prefs.getBoolean("reliability_migration_v2", false)) {
            check(
                prefs.edit()
                    .putBoolean(KEY_ACTIVE, false)
                    .putString(KEY_SPEED_PRESET, SpeedPreset.NORMAL.name)
                    .putBoolean(KEY_REFRESH_CAP, false)
                    .putBoolean(KEY_WAVEFORM_ENABLED, false)
                    .putBoolean(KEY_WAVEFORM_APP_SWITCH, false)
                    .putBoolean(KEY_DOOMSCROLL_BREAKER, false)
                    .putBoolean(KEY_DITHERING_ENABLED, false)
                    .putBoolean(KEY_GHOSTING_ENABLED, false)
                    .putBoolean(KEY_SMART_WHITELIST, false)
                    .putBoolean(KEY_INTENTIONAL_GATE, false)
                    .putBoolean(KEY_SPEN_ENABLED, false)
                    .putFloat(KEY_PAPER_GRAIN, 0f)
                    .putBoolean("reliability_migration_v2", true)
                    .commit()
            )
        }
        // Fresh stores then get the starting look: muted color at 50 percent saturation, warmth
        // 0.35, grain 1.5 with size 1.6 and the smart whitelist on. This overwrites the grain of 0
        // just written by the migration, so a new store starts at 1.5.
        if (firstRun) {
            check(prefs.edit()
                .putString(KEY_VISUAL_MODE, VisualMode.MUTED_COLOR.name)
                .putInt("saturation_percent", 50)
                .putFloat(KEY_PAPER_WARMTH, 0.35f)
                .putFloat(KEY_PAPER_GRAIN, 1.5f)
                .putFloat("paper_grain_size", 1.6f)
                .putBoolean(KEY_SMART_WHITELIST, true).commit())
        }
        // A separate once-only flag turns the smart whitelist on for stores of any age, fresh or
        // migrated; because the flag is stored in the same commit, a later choice to turn it off
        // survives restarts.
        if (!prefs.getBoolean("camera_bypass_default_v1", false)) {
            check(prefs.edit()
                .putBoolean(KEY_SMART_WHITELIST, true)
                .putBoolean("camera_bypass_default_v1", true).commit())
        }
        // Each field falls back to a default when its key is absent. Enum names go through valueOf
        // inside try, so an unknown stored name yields the default instead of an exception.
        // Saturation, warmth, grain intensity, grain size and clear-after are clamped, so a stored
        // saturation of 140 loads as 100 and a grain size of 0.5 as 1.0; other numbers are read as
        // stored. The two package sets use their built-in lists only until a set has been saved.
        return EInkConfig(
            isEInkActive = prefs.getBoolean(KEY_ACTIVE, false),
            visualMode = try { VisualMode.valueOf(prefs.getString(KEY_VISUAL_MODE, VisualMode.MONOCHROME.name)!!) } catch (e: Exception) { VisualMode.MONOCHROME },
            speedPreset = try { SpeedPreset.valueOf(prefs.getString(KEY_SPEED_PRESET, SpeedPreset.NORMAL.name)!!) } catch (e: Exception) { SpeedPreset.NORMAL },
            customSpeed = prefs.getFloat(KEY_CUSTOM_SPEED, 1.0f),
            isRefreshRateCapped = prefs.getBoolean(KEY_REFRESH_CAP, false),
            isHighContrastText = prefs.getBoolean(KEY_HIGH_CONTRAST, false),
            saturationPercent = prefs.getInt("saturation_percent", 45).coerceIn(0, 100),
            displayWideMuted = prefs.getBoolean(
                "display_wide_muted",
                Build.MANUFACTURER.equals("samsung", ignoreCase = true)
            ),
            paperWarmth = prefs.getFloat(KEY_PAPER_WARMTH, 0.0f).coerceIn(0.0f, 1.0f),
            paperGrainIntensity = prefs.getFloat(KEY_PAPER_GRAIN, 0.0f).coerceIn(0.0f, 3.0f),
            paperGrainSize = prefs.getFloat("paper_grain_size", 1.0f).coerceIn(1.0f, 8.0f),
            grainBuildupEnabled = prefs.getBoolean("grain_buildup", false),
            grainClearAfter = prefs.getInt("grain_clear_after", 12).coerceIn(0, 1000),
            waveformEnabled = prefs.getBoolean(KEY_WAVEFORM_ENABLED, false),
            waveformScrollThreshold = prefs.getInt(KEY_WAVEFORM_SCROLLS, 8),
            waveformOnAppSwitch = prefs.getBoolean(KEY_WAVEFORM_APP_SWITCH, false),
            waveformStyle = try { WaveformStyle.valueOf(prefs.getString(KEY_WAVEFORM_STYLE, WaveformStyle.REGAL.name)!!) } catch (e: Exception) { WaveformStyle.REGAL },
            doomscrollBreakerEnabled = prefs.getBoolean(KEY_DOOMSCROLL_BREAKER, false),
            doomscrollVelocityThreshold = prefs.getInt(KEY_DOOMSCROLL_VELOCITY, 4),
            ditheringEnabled = prefs.getBoolean(KEY_DITHERING_ENABLED, false),
            ditheringIntensity = prefs.getFloat(KEY_DITHERING_INTENSITY, 0.20f),
            ditherMatrixType = try { DitherMatrixType.valueOf(prefs.getString(KEY_DITHER_TYPE, DitherMatrixType.BAYER_4X4.name)!!) } catch (e: Exception) { DitherMatrixType.BAYER_4X4 },
            ghostingSimulationEnabled = prefs.getBoolean(KEY_GHOSTING_ENABLED, false),
            ghostingIntensity = prefs.getFloat(KEY_GHOSTING_INTENSITY, 0.12f),
            pageTurnModeEnabled = prefs.getBoolean(KEY_PAGE_TURN_MODE, false),
            intentionalGateEnabled = prefs.getBoolean(KEY_INTENTIONAL_GATE, false),
            gateCountdownSeconds = prefs.getInt(KEY_GATE_COUNTDOWN, 5),
            distractingAppPackages = prefs.getStringSet(KEY_DISTRACTING_APPS, null) ?: setOf(
                "com.instagram.android",
                "com.zhiliaoapp.musically",
                "com.google.android.youtube",
                "com.reddit.frontpage",
                "com.twitter.android",
                "com.facebook.katana"
            ),
            smartWhitelistEnabled = prefs.getBoolean(KEY_SMART_WHITELIST, false),
            colorWhitelistPackages = prefs.getStringSet(KEY_COLOR_WHITELIST, null) ?: setOf(
                "com.sec.android.app.camera",
                "com.sec.android.gallery3d",
                "com.google.android.apps.photos",
                "com.google.android.apps.maps",
                "com.waze",
                "com.google.android.GoogleCamera"
            ),
            spenScratchpadEnabled = prefs.getBoolean(KEY_SPEN_ENABLED, false),
            scratchpadPaperStyle = try { ScratchpadPaperStyle.valueOf(prefs.getString(KEY_SPEN_STYLE, ScratchpadPaperStyle.GRID.name)!!) } catch (e: Exception) { ScratchpadPaperStyle.GRID },
            scratchpadPenStrokeWidth = prefs.getFloat(KEY_SPEN_STROKE, 3.5f),
            sessionMinutes = prefs.getInt("session_minutes", 0),
            paperHapticsEnabled = prefs.getBoolean(KEY_PAPER_HAPTICS, true)
        )
    }

    /**
     * Writes every field through one editor and a single commit, blocking the calling thread on
     * the disk write. Saturation, grain intensity and grain size are clamped to the same ranges
     * loadConfig applies; a failed commit makes check throw with the message below.
     */
    private fun saveConfig(cfg: EInkConfig) {
        check(prefs.edit()
            .putInt("session_minutes", cfg.sessionMinutes)
            .putBoolean(KEY_ACTIVE, cfg.isEInkActive)
            .putString(KEY_VISUAL_MODE, cfg.visualMode.name)
            .putString(KEY_SPEED_PRESET, cfg.speedPreset.name)
            .putFloat(KEY_CUSTOM_SPEED, cfg.customSpeed)
            .putBoolean(KEY_REFRESH_CAP, cfg.isRefreshRateCapped)
            .putBoolean(KEY_HIGH_CONTRAST, cfg.isHighContrastText)
            .putInt("saturation_percent", cfg.saturationPercent.coerceIn(0, 100))
            .putBoolean("display_wide_muted", cfg.displayWideMuted)
            .putFloat(KEY_PAPER_WARMTH, cfg.paperWarmth)
            .putFloat(KEY_PAPER_GRAIN, cfg.paperGrainIntensity.coerceIn(0.0f, 3.0f))
            .putFloat("paper_grain_size", cfg.paperGrainSize.coerceIn(1.0f, 8.0f))
            .putBoolean("grain_buildup", cfg.grainBuildupEnabled)
            .putInt("grain_clear_after", cfg.grainClearAfter)
            .putBoolean(KEY_WAVEFORM_ENABLED, cfg.waveformEnabled)
            .putInt(KEY_WAVEFORM_SCROLLS, cfg.waveformScrollThreshold)
            .putBoolean(KEY_WAVEFORM_APP_SWITCH, cfg.waveformOnAppSwitch)
            .putString(KEY_WAVEFORM_STYLE, cfg.waveformStyle.name)
            .putBoolean(KEY_DOOMSCROLL_BREAKER, cfg.doomscrollBreakerEnabled)
            .putInt(KEY_DOOMSCROLL_VELOCITY, cfg.doomscrollVelocityThreshold)
            .putBoolean(KEY_DITHERING_ENABLED, cfg.ditheringEnabled)
            .putFloat(KEY_DITHERING_INTENSITY, cfg.ditheringIntensity)
            .putString(KEY_DITHER_TYPE, cfg.ditherMatrixType.name)
            .putBoolean(KEY_GHOSTING_ENABLED, cfg.ghostingSimulationEnabled)
            .putFloat(KEY_GHOSTING_INTENSITY, cfg.ghostingIntensity)
            .putBoolean(KEY_PAGE_TURN_MODE, cfg.pageTurnModeEnabled)
            .putBoolean(KEY_INTENTIONAL_GATE, cfg.intentionalGateEnabled)
            .putInt(KEY_GATE_COUNTDOWN, cfg.gateCountdownSeconds)
            .putStringSet(KEY_DISTRACTING_APPS, cfg.distractingAppPackages)
            .putBoolean(KEY_SMART_WHITELIST, cfg.smartWhitelistEnabled)
            .putStringSet(KEY_COLOR_WHITELIST, cfg.colorWhitelistPackages)
            .putBoolean(KEY_SPEN_ENABLED, cfg.spenScratchpadEnabled)
            .putString(KEY_SPEN_STYLE, cfg.scratchpadPaperStyle.name)
            .putFloat(KEY_SPEN_STROKE, cfg.scratchpadPenStrokeWidth)
            .putBoolean(KEY_PAPER_HAPTICS, cfg.paperHapticsEnabled)
            .commit()) { "Could not persist reading settings" }
    }

    /**
     * These strings are the stored key names; renaming one leaves values saved under the old name
     * unread and brings back its default. Some keys, such as saturation_percent and
     * paper_grain_size, are written as literals in the methods instead.
     */
    companion object {
        private const val PREFS_NAME = "eink_ultra_prefs"
        private const val KEY_ACTIVE = "active"
        private const val KEY_VISUAL_MODE = "visual_mode"
        private const val KEY_SPEED_PRESET = "speed_preset"
        private const val KEY_CUSTOM_SPEED = "custom_speed"
        private const val KEY_REFRESH_CAP = "refresh_cap"
        private const val KEY_HIGH_CONTRAST = "high_contrast"
        private const val KEY_PAPER_WARMTH = "paper_warmth"
        private const val KEY_PAPER_GRAIN = "paper_grain"
        private const val KEY_WAVEFORM_ENABLED = "waveform_enabled"
        private const val KEY_WAVEFORM_SCROLLS = "waveform_scrolls"
        private const val KEY_WAVEFORM_APP_SWITCH = "waveform_app_switch"
        private const val KEY_WAVEFORM_STYLE = "waveform_style"
        private const val KEY_DOOMSCROLL_BREAKER = "doomscroll_breaker"
        private const val KEY_DOOMSCROLL_VELOCITY = "doomscroll_velocity"
        private const val KEY_DITHERING_ENABLED = "dithering_enabled"
        private const val KEY_DITHERING_INTENSITY = "dithering_intensity"
        private const val KEY_DITHER_TYPE = "dither_type"
        private const val KEY_GHOSTING_ENABLED = "ghosting_enabled"
        private const val KEY_GHOSTING_INTENSITY = "ghosting_intensity"
        private const val KEY_PAGE_TURN_MODE = "page_turn_mode"
        private const val KEY_INTENTIONAL_GATE = "intentional_gate"
        private const val KEY_GATE_COUNTDOWN = "gate_countdown"
        private const val KEY_DISTRACTING_APPS = "distracting_apps"
        private const val KEY_SMART_WHITELIST = "smart_whitelist"
        private const val KEY_COLOR_WHITELIST = "color_whitelist"
        private const val KEY_SPEN_ENABLED = "spen_enabled"
        private const val KEY_SPEN_STYLE = "spen_style"
        private const val KEY_SPEN_STROKE = "spen_stroke"
        private const val KEY_PAPER_HAPTICS = "paper_haptics"

        /**
         * Volatile lets the unlocked first read in getInstance see an instance published by
         * another thread.
         */
        @Volatile
        private var instance: EInkPreferences? = null

        /**
         * Double-checked locking: the fast path skips the lock once the instance exists, and the
         * second check inside synchronized makes sure only one instance is built. The context is
         * used only by the first call; later callers get the existing instance whatever they pass.
         */
        fun getInstance(context: Context): EInkPreferences {
            return instance ?: synchronized(this) {
                instance ?: EInkPreferences(context).also { instance = it }
            }
        }
    }
}
