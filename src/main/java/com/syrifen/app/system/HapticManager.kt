/*
 * Plays short vibrations for app events: a two-pulse waveform plus predefined click, tick and
 * heavy-click effects. Each public method checks the haptics preference, then fetches the
 * vibrator, and returns quietly if either is off or missing, so callers need no guards.
 */
package com.syrifen.app.system

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.syrifen.app.data.EInkPreferences

object HapticManager {

    private fun getVibrator(context: Context): Vibrator? {
        // On API 31 and later the vibrator comes from VibratorManager, and older releases use the
        // vibrator service directly.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vibratorManager?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    private fun isHapticsEnabled(context: Context): Boolean {
        // The setting is read on every call, so toggling it affects the next haptic.
        return EInkPreferences.getInstance(context).config.paperHapticsEnabled
    }

    fun performWaveformHaptic(context: Context) {
        if (!isHapticsEnabled(context)) return
        val vibrator = getVibrator(context) ?: return
        
        // Two pulses: a strong 18 ms spike, a 30 ms pause, then a softer 22 ms spike
        val timings = longArrayOf(0, 18, 30, 22)
        // The leading zero-length, zero-amplitude step starts the pattern at once. 200 and 140 set
        // pulse strength on the 1–255 scale.
        val amplitudes = intArrayOf(0, 200, 0, 140)
        // A repeat index of -1 plays the pattern only once.
        val effect = VibrationEffect.createWaveform(timings, amplitudes, -1)
        vibrator.vibrate(effect)
    }

    fun performPageTurnHaptic(context: Context) {
        if (!isHapticsEnabled(context)) return
        val vibrator = getVibrator(context) ?: return
        
        // Click tick
        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
    }

    fun performGateHeartbeat(context: Context) {
        if (!isHapticsEnabled(context)) return
        val vibrator = getVibrator(context) ?: return
        
        // Light tick
        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
    }

    fun performGateSuccess(context: Context) {
        if (!isHapticsEnabled(context)) return
        val vibrator = getVibrator(context) ?: return
        
        // Heavy click
        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
    }
}
