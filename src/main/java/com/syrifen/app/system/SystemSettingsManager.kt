/*
 * Applies e-ink display settings through a SettingsTransaction, covering grayscale daltonizer,
 * high-contrast text, animation scales and a 60 Hz refresh cap. The transaction writes through the
 * Android Settings provider and keeps a JSON journal of original values in SharedPreferences.
 * applyVerified turns an EInkConfig into a map of setting key to value, and returns early with a
 * message when a precondition fails. Only after all checks pass does it hand the map to the
 * transaction. Restore and suspend go through the transaction's restore, and isSuspended is the
 * in-memory state shared between apply, restore, suspend and resume. Apply, restore and suspend
 * are @Synchronized on this object.
 */
package com.syrifen.app.system

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.SpeedPreset
import com.syrifen.app.data.VisualMode
import com.syrifen.app.service.EInkAccessibilityService
import org.json.JSONArray
import org.json.JSONObject

object SystemSettingsManager {
    /**
     * Set true only by suspendForColorApp and cleared by restoreVerified and resumeFromSuspension.
     * It lives only in memory, so a new process starts unsuspended.
     */
    var isSuspended: Boolean = false
        private set
    /**
     * A fresh transaction is built on every call. The table "secure" maps to Settings.Secure,
     * "global" to Settings.Global, and any other table name to Settings.System.
     */
    private fun transaction(context: Context): SettingsTransaction {
        val resolver = context.contentResolver
        val prefs = context.getSharedPreferences("system_settings_journal", Context.MODE_PRIVATE)
        return SettingsTransaction(object : SettingsAccess {
            override fun read(key: SettingKey): String? = when (key.table) {
                "secure" -> Settings.Secure.getString(resolver, key.name)
                "global" -> Settings.Global.getString(resolver, key.name)
                else -> Settings.System.getString(resolver, key.name)
            }

            override fun write(key: SettingKey, value: String?): Boolean = when (key.table) {
                "secure" -> Settings.Secure.putString(resolver, key.name, value)
                "global" -> Settings.Global.putString(resolver, key.name, value)
                else -> Settings.System.putString(resolver, key.name, value)
            }
        }, object : SettingsJournal {
            override fun load(): Map<SettingKey, String?> {
                // A missing "originals" entry parses as an empty array, giving an empty map.
                val array = JSONArray(prefs.getString("originals", "[]"))
                return buildMap {
                    for (index in 0 until array.length()) {
                        val item = array.getJSONObject(index)
                        // A setting that had no value is stored as JSON null and read back as
                        // Kotlin null, which keeps it distinct from a stored string.
                        put(
                            SettingKey(item.getString("table"), item.getString("name")),
                            if (item.isNull("value")) null else item.getString("value")
                        )
                    }
                }
            }

            override fun save(values: Map<SettingKey, String?>) {
                val array = JSONArray()
                values.forEach { (key, value) ->
                    array.put(JSONObject()
                        .put("table", key.table)
                        .put("name", key.name)
                        .put("value", value ?: JSONObject.NULL))
                }
                // commit writes synchronously; if it fails, check throws IllegalStateException
                // instead of continuing without a journal.
                check(prefs.edit().putString("originals", array.toString()).commit()) {
                    "Cannot save recovery journal"
                }
            }
        })
    }

    fun hasWriteSecureSettings(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_SECURE_SETTINGS
        ) == PackageManager.PERMISSION_GRANTED

    fun hasOverlayPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val expected = ComponentName(context, EInkAccessibilityService::class.java)
        // The secure setting is a colon-separated list of flattened component names. A null
        // setting makes the chain null, and comparing with true then gives false.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )?.split(":")?.any { ComponentName.unflattenFromString(it) == expected } == true
    }

    fun hasPendingRecovery(context: Context): Boolean =
        transaction(context).hasPending()

    @Synchronized
    fun applyVerified(context: Context, config: EInkConfig): SettingsResult {
        // An inactive config means restoring originals, not writing anything.
        if (!config.isEInkActive) return restoreVerified(context)
        if (!hasWriteSecureSettings(context)) {
            return SettingsResult(listOf("Grant Write Secure Settings before activation."))
        }
        // Nothing is applied while suspended.
        if (isSuspended) return SettingsResult()
        val values = mutableMapOf<SettingKey, String?>()
        val nativeGray = SaturationPolicy.nativeGrayscale(config)
        // When the visual mode is OFF, the daltonizer keys are left out of the map. With native
        // grayscale it writes mode "0" and enabled "1"; otherwise it writes only enabled "0".
        if (config.visualMode != VisualMode.OFF) {
            if (nativeGray) values[SettingKey("secure", "accessibility_display_daltonizer")] = "0"
            values[SettingKey("secure", "accessibility_display_daltonizer_enabled")] =
                if (nativeGray) "1" else "0"
        }
        if (config.isHighContrastText) {
            values[SettingKey("secure", "high_text_contrast_enabled")] = "1"
        }
        val animationScale = config.effectiveAnimationScale
        // Checked before any write, so an out-of-range scale changes nothing. For example, 12f or
        // NaN fails the range test and is rejected.
        if (animationScale !in 0f..10f) {
            return SettingsResult(listOf("Animation scale must be between 0 and 10."))
        }
        // The NORMAL preset leaves all three scales untouched; any other preset writes the same
        // string to each, for example 0.5f becomes "0.5".
        if (config.speedPreset != SpeedPreset.NORMAL) {
            listOf(
                "window_animation_scale",
                "transition_animation_scale",
                "animator_duration_scale"
            ).forEach { key ->
                values[SettingKey("global", key)] = animationScale.toString()
            }
        }
        if (config.isRefreshRateCapped) {
            // System-table writes need Modify system settings access, so this is checked before
            // any write is attempted.
            if (!Settings.System.canWrite(context)) {
                return SettingsResult(listOf("60Hz requires Modify system settings access. No changes applied."))
            }
            // Only keys that currently have a value are written. On a device exposing only
            // peak_refresh_rate, just that key is set to "60.0".
            val existing = listOf("peak_refresh_rate", "min_refresh_rate")
                .filter { Settings.System.getString(context.contentResolver, it) != null }
            if (existing.isEmpty()) {
                return SettingsResult(listOf("This device does not expose a supported refresh-rate setting."))
            }
            existing.forEach { values[SettingKey("system", it)] = "60.0" }
        }
        return transaction(context).apply(values)
    }

    // Compat: returns only whether the apply succeeded.
    fun applyEInkConfig(context: Context, config: EInkConfig): Boolean =
        applyVerified(context, config).success

    // Compat: ignores the detailed result.
    fun restoreSystemDefaults(context: Context) { restoreVerified(context) }

    @Synchronized
    fun restoreVerified(context: Context): SettingsResult {
        // Clearing the flag first means a restore also ends any suspension.
        isSuspended = false
        return transaction(context).restore()
    }

    // Restores the original values but keeps the journal, and marks the suspension while a
    // colour app is in use.
    @Synchronized
    fun suspendForColorApp(context: Context): SettingsResult {
        // The flag is set whatever the restore result, so applyVerified returns an empty result
        // until resume or restore.
        val result = transaction(context).restore(true)
        isSuspended = true
        return result
    }

    // Leaves the suspension and applies the active config again.
    fun resumeFromSuspension(context: Context, config: EInkConfig): SettingsResult {
        // Cleared before applying, because applyVerified returns an empty result while suspended.
        isSuspended = false
        return applyVerified(context, config)
    }

    /**
     * The package: URI opens the overlay permission page for this app.
     */
    fun createOverlaySettingsIntent(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}")
    )

    fun createAccessibilitySettingsIntent(): Intent =
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
}
