/*
 * Tests the pure policy objects: SaturationPolicy's choice between native grayscale, Shizuku,
 * per-app and display-wide levels; package validation; AppRules for protected, bypassed and gated
 * apps; ForegroundPolicy's ignored windows; the order of SetupRequirements.missing; and
 * PaperBuildup's counting thresholds. None of these tests needs Android.
 */
package com.syrifen.app.system

import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.VisualMode.MONOCHROME
import com.syrifen.app.data.VisualMode.MUTED_COLOR
import com.syrifen.app.data.VisualMode.OFF
import com.syrifen.app.data.VisualMode.WARM_SEPIA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PoliciesTest {
    private val muted = EInkConfig(isEInkActive = true, visualMode = MUTED_COLOR, saturationPercent = 40)
    private val app = "com.example.app"

    @Test fun saturationModes() {
        // Native grayscale covers the default config, warm sepia and muted colour at 0 %.
        assertTrue(listOf(EInkConfig(), EInkConfig(visualMode = WARM_SEPIA), muted.copy(saturationPercent = 0)).all(SaturationPolicy::nativeGrayscale))
        assertFalse(SaturationPolicy.nativeGrayscale(muted) || SaturationPolicy.nativeGrayscale(EInkConfig(visualMode = OFF)))
        // Shizuku is needed only for muted colour strictly between 0 and 100; a non-muted mode at
        // 50 does not need it.
        assertTrue(listOf(1, 99).all { SaturationPolicy.requiresShizuku(muted.copy(saturationPercent = it)) })
        assertFalse(listOf(0, 100).any { SaturationPolicy.requiresShizuku(muted.copy(saturationPercent = it)) })
        assertFalse(SaturationPolicy.requiresShizuku(EInkConfig(saturationPercent = 50)))
    }

    @Test fun displayLevelAndTargetAreOpposites() {
        val wide = muted.copy(displayWideMuted = true)
        // Display-wide muting sets the global level and leaves no per-app target; without it, the
        // app is the target and the display stays at 100.
        assertEquals(40, SaturationPolicy.displayLevel(app, wide, false))
        assertNull(SaturationPolicy.target(app, wide, false))
        assertEquals(app, SaturationPolicy.target(app, muted, false))
        assertEquals(100, SaturationPolicy.displayLevel(app, muted, false))
        // An inactive mode or 100 % saturation gives 100 and no target in either form.
        for (off in listOf(wide.copy(isEInkActive = false), wide.copy(saturationPercent = 100))) {
            assertEquals(100, SaturationPolicy.displayLevel(app, off, false))
            assertNull(SaturationPolicy.target(app, off.copy(displayWideMuted = false), false))
        }
        // A true third argument gives 100 and no target, as does the protected settings package.
        assertEquals(100, SaturationPolicy.displayLevel(app, wide, true))
        assertEquals(100, SaturationPolicy.displayLevel("com.android.settings", wide, false))
        assertNull(SaturationPolicy.target(app, muted, true))
        // Neither android nor a name with a hyphen is a valid target.
        assertNull(SaturationPolicy.target("android", muted, false))
        assertNull(SaturationPolicy.target("bad-pkg.x", muted, false))
    }

    @Test fun validPackageNames() {
        // Names need at least two dot-separated segments, each starting with a letter and using
        // only letters, digits and underscores. The longest accepted name here is 255 characters,
        // and a name of 256 is rejected.
        assertTrue(listOf("a.b", "A1_.b_2.c", "a." + "b".repeat(253)).all(SaturationPolicy::validPackage))
        assertFalse(listOf("ab", "a.", "1a.b", "a..b", "a.b-c", "_a.b", "a." + "b".repeat(254)).any(SaturationPolicy::validPackage))
    }

    @Test fun appRules() {
        // Some protected names match whole packages or prefixes, but com.android.settings2 is not
        // protected.
        assertTrue(listOf("android", "com.android.permissioncontroller.x", "com.oem.incallui", "org.mydialerapp", "com.android.settings")
            .all(AppRules::protectedPackage))
        assertFalse(AppRules.protectedPackage("com.android.settings2"))
        val cfg = EInkConfig(smartWhitelistEnabled = true, colorWhitelistPackages = setOf("com.waze"),
            intentionalGateEnabled = true, distractingAppPackages = setOf(app, "com.waze", "android", "com.own.app"))
        // A whitelisted app is bypassed only while the smart whitelist is on.
        assertTrue(AppRules.bypass("com.waze", cfg))
        assertFalse(AppRules.bypass("com.waze", cfg.copy(smartWhitelistEnabled = false)))
        assertTrue(AppRules.gate(app, "com.own.app", cfg))
        assertFalse(AppRules.gate(app, "com.own.app", cfg.copy(intentionalGateEnabled = false)))
        // Whitelisted, protected, own and unlisted packages are never gated.
        assertFalse(listOf("com.waze", "android", "com.own.app", "com.other.app").any { AppRules.gate(it, "com.own.app", cfg) })
    }

    @Test fun foregroundIgnoresSystemOwnAndTransientWindows() {
        val own = "com.syrifen.app"
        // The system UI is ignored, as is the app's own export activity; its MainActivity is not.
        assertTrue(ForegroundPolicy.ignoreWindow("com.android.systemui", "x.Activity", own))
        assertTrue(ForegroundPolicy.ignoreWindow(own, "com.syrifen.app.NoteExportActivity", own))
        assertFalse(ForegroundPolicy.ignoreWindow(own, "com.syrifen.app.MainActivity", own))
        // Transient windows are matched by class name regardless of case, as POPUPWINDOW and toast
        // show.
        assertTrue(listOf("android.inputmethodservice.SoftInputWindow", "x.volumedialogImpl", "android.widget.toast", "x.POPUPWINDOW", "x.InputMethodService")
            .all { ForegroundPolicy.ignoreWindow(app, it, own) })
        assertFalse(ForegroundPolicy.ignoreWindow(app, "com.example.app.MainActivity", own))
    }

    @Test fun setupMissingInValidateOrder() {
        val all = muted.copy(isRefreshRateCapped = true)
        assertEquals(listOf("System display access", "Notifications", "Shizuku color connection", "Display over other apps",
            "Scroll & Pacing Engine", "Modify system settings for the refresh cap"), SetupRequirements.missing(all, SetupAccess()))
        assertEquals(emptyList<String>(), SetupRequirements.missing(all, SetupAccess(true, true, true, true, true, true, true)))
        val base = SetupAccess(secure = true, notifications = true)
        assertEquals(emptyList<String>(), SetupRequirements.missing(EInkConfig(), base))
        // A pending colour recovery needs the Shizuku connection even when the config needs no
        // colour.
        assertEquals(listOf("Shizuku color connection"), SetupRequirements.missing(EInkConfig(), base.copy(colorRecovery = true)))
        // The whitelist and page turning each need only the accessibility engine.
        for (c in listOf(EInkConfig(smartWhitelistEnabled = true), EInkConfig(pageTurnModeEnabled = true)))
            assertEquals(listOf("Scroll & Pacing Engine"), SetupRequirements.missing(c, base))
        // Any visible overlay feature needs both overlay permission and the accessibility engine.
        for (c in listOf(EInkConfig(visualMode = WARM_SEPIA), EInkConfig(paperWarmth = 0.1f), EInkConfig(paperGrainIntensity = 0.1f),
            EInkConfig(spenScratchpadEnabled = true), EInkConfig(intentionalGateEnabled = true)))
            assertEquals(listOf("Display over other apps", "Scroll & Pacing Engine"), SetupRequirements.missing(c, base))
    }

    @Test fun paperBuildupThresholds() {
        val off = PaperBuildup()
        // A change of 0 never triggers, nor does -1, and the count stops at MAX_CHANGES after 1005
        // calls.
        assertFalse((1..1005).any { off.change(0) } || off.change(-1))
        assertEquals(PaperBuildup.MAX_CHANGES, off.getCount())
        val low = PaperBuildup()
        // At 2 the fourth call triggers and resets the count, so the fifth leaves it at 1.
        assertEquals(listOf(false, false, false, true, false), List(5) { low.change(2) })
        assertEquals(1, low.getCount())
        val high = PaperBuildup()
        // At 5000 the 1000th call triggers, and the count is back to 0.
        assertFalse((1..999).any { high.change(5000) })
        assertTrue(high.change(5000))
        assertEquals(0, high.getCount())
    }
}
