/*
 * Watches accessibility events to track the foreground app and to pace the overlay service, acting
 * only while the stored config marks e-ink mode active. On the first window-state event for a new
 * package it resets scroll tracking, dismisses any gate and reports the package to the overlay. It
 * then either shows an intentional gate for distracting apps that have no active unlock, or
 * requests a waveform clear. Scroll events are throttled to one per 350 ms and drive
 * content-change notices, page-turn haptics, a doomscroll breaker and periodic waveform clears.
 * onCreate must run before events arrive, because prefs is lateinit.
 */
package com.syrifen.app.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.system.AppRules
import com.syrifen.app.system.EInkController
import com.syrifen.app.system.ForegroundPolicy
import com.syrifen.app.system.HapticManager
import com.syrifen.app.system.SaturationPolicy
import com.syrifen.app.system.SystemSettingsManager
import java.util.ArrayDeque

class EInkAccessibilityService : AccessibilityService() {
    companion object {
        @Volatile var connected = false
            private set
        /**
         * Updated on every non-ignored window-state event, even while e-ink mode is off, and by
         * noteHomeWidgetInteraction.
         */
        @Volatile var currentPackage = ""
            private set

        /**
         * Resolves the home activity for ACTION_MAIN/CATEGORY_HOME. The result is skipped when
         * nothing resolves, when it is the "android" package (as the system chooser reports it),
         * or when SaturationPolicy rejects it.
         */
        fun noteHomeWidgetInteraction(context: Context) {
            val packageName = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .resolveActivity(context.packageManager)
                ?.packageName
            if (packageName != null && packageName != "android" && SaturationPolicy.validPackage(packageName)) {
                currentPackage = packageName
                EInkOverlayService.getInstance()?.setForegroundPackage(packageName)
            }
        }
    }

    private lateinit var prefs: EInkPreferences
    /**
     * Elapsed-realtime of the last scroll that passed the 350 ms throttle.
     */
    private var lastScroll = 0L
    /**
     * Counted scrolls since the last waveform clear; reset when the package changes.
     */
    private var scrollCounter = 0
    /**
     * Time of the last doomscroll break, which enforces a 6 s cooldown; clearSession leaves it
     * untouched.
     */
    private var lastInterruption = 0L
    private var lastPackage = ""
    /**
     * Sliding window of counted scroll times from the last 2.5 s, used by the doomscroll breaker.
     */
    private val scrollTimes = ArrayDeque<Long>()
    /**
     * Package to elapsed-realtime deadline before which the gate is skipped; cleared with the
     * session.
     */
    private val unlockedUntil = mutableMapOf<String, Long>()

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
    }

    override fun onDestroy() {
        connected = false
        currentPackage = ""
        super.onDestroy()
    }
    
    override fun onCreate() {
        super.onCreate()
        prefs = EInkPreferences.getInstance(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        val pkg = event.packageName?.toString() ?: return
        val className = event.className?.toString().orEmpty()
        // Ignored windows end handling here, but a System UI event still asks the overlay to
        // re-check its suspension.
        if (ForegroundPolicy.ignoreWindow(pkg, className, packageName)) {
            if (pkg == "com.android.systemui") EInkOverlayService.getInstance()?.reconcileSuspension()
            return
        }
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) currentPackage = pkg
        // Turning e-ink off drops counters and unlocks, so a later session starts fresh.
        if (!prefs.config.isEInkActive) {
            clearSession()
            return
        }
        val config = prefs.config
        val overlayService = EInkOverlayService.getInstance() ?: return
        
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            val changed = pkg != lastPackage
            if (changed) {
                lastPackage = pkg
                scrollCounter = 0
                scrollTimes.clear()
                lastScroll = 0L
                overlayService.dismissIntentionalGate()
            }
            overlayService.setForegroundPackage(pkg)
            // Only the first window-state event of a new package reaches the gate or waveform
            // step; repeat events and a suspended state stop after the overlay update.
            if (SystemSettingsManager.isSuspended || !changed) return
            val ownPackage = packageName
            // The unlock callback stores now + 600,000 ms. Unlocked at 1,000,000 ms, the gate
            // stays hidden until the clock reads 1,600,000.
            if (AppRules.gate(pkg, ownPackage, config) && SystemClock.elapsedRealtime() >= (unlockedUntil[pkg] ?: 0L)) {
                // A failing label lookup falls back to showing the package name.
                val label = runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
                overlayService.showIntentionalGate(
                    pkg,
                    label,
                    { unlockedUntil[pkg] = SystemClock.elapsedRealtime() + 10 * 60_000L },
                    {},
                )
            } else if (config.waveformEnabled && config.waveformOnAppSwitch) {
                overlayService.triggerWaveformClear(config.waveformStyle)
            }
            if (changed) overlayService.onContentChange()
        }

        if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            // Scrolls are ignored while suspended, in bypassed packages and in this app itself.
            if (SystemSettingsManager.isSuspended || AppRules.bypass(pkg, config) || pkg == packageName) return
            
            val now = SystemClock.elapsedRealtime()
            // The throttle is measured from the last counted scroll. With one counted at 1000 ms,
            // a scroll at 1200 is dropped and one at 1400 is counted.
            if (now - lastScroll < 350L) return
            lastScroll = now
            overlayService.onContentChange()
            
            // Page Turn Mode (Haptics)
            if (config.pageTurnModeEnabled) {
                HapticManager.performPageTurnHaptic(this)
            }

            // Scroll Velocity / Doomscroll Interruption
            if (config.doomscrollBreakerEnabled) {
                scrollTimes.addLast(now)
                // Entries older than 2500 ms are evicted. With a threshold of 5, counted scrolls
                // at 0, 400, 800, 1200 and 1600 ms trigger a break if none occurred in the prior
                // 6000 ms.
                while (scrollTimes.isNotEmpty() && now - scrollTimes.first() > 2_500L) scrollTimes.removeFirst()
                if (scrollTimes.size >= config.doomscrollVelocityThreshold && now - lastInterruption > 6_000L) {
                    lastInterruption = now
                    // Clearing the window means the next break needs a full new run of scrolls.
                    scrollTimes.clear()
                    overlayService.triggerDoomscrollBreak()
                }
            }

            // Waveform clear after enough scrolls
            if (config.waveformEnabled) {
                // With a threshold of 3, every third counted scroll fires a clear and resets the
                // counter.
                scrollCounter++
                if (scrollCounter >= config.waveformScrollThreshold) {
                    scrollCounter = 0
                    overlayService.triggerWaveformClear(config.waveformStyle)
                }
            }
        }
    }

    /**
     * Leaves currentPackage and lastInterruption as they are.
     */
    private fun clearSession() {
        lastPackage = ""
        scrollCounter = 0
        lastScroll = 0L
        scrollTimes.clear()
        unlockedUntil.clear()
    }

    override fun onInterrupt() {
        clearSession()
        EInkOverlayService.getInstance()?.dismissIntentionalGate()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connected = false
        clearSession()
        currentPackage = ""
        // Losing the binding while the mode is on is reported as a failure, so the user learns
        // that reading mode stopped.
        if (prefs.config.isEInkActive)
            EInkController.reportFailure(this, listOf("Scroll & Pacing Engine was disabled. Reading mode stopped."))
        return super.onUnbind(intent)
    }
}
