/*
 * Compose UI tests of the Display Style page, driven through ScreenTest's tap, switch and slide
 * helpers and checked against the saved EInkConfig. Sliders are addressed by their order on the
 * page, so adding or moving a slider shifts the indexes used here. The last two cases turn the
 * mode on first: one checks the buildup counter, the other checks that card edits reach system
 * settings while the mode is active.
 */
package com.syrifen.app.ui

import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.syrifen.app.data.DitherMatrixType
import com.syrifen.app.host.AndroidHost
import com.syrifen.app.service.EInkOverlayService
import com.syrifen.app.stubs.ShizukuStandIn
import com.syrifen.app.system.SaturationControl
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Display Style page's cards; sliders by order: desaturation, warmth, grain, grain size, texture strength. */
@RunWith(RobolectricTestRunner::class)
class DisplayStyleTest : ScreenTest() {
    @Test
    fun desaturationSavesLevelAndDisplayWideAndConnectsShizuku() {
        ShizukuStandIn.install(app)
        launch().use {
            tap("Display Style")
            slide(0, 70f)
            // The slider shows desaturation, so moving it to 70 saves saturationPercent 100 - 70 =
            // 30 and labels it "70%".
            assertEquals(30, config.saturationPercent)
            shows("70%")
            tap("Show details")
            switch("Display-wide compatibility")
            assertTrue(config.displayWideMuted)
            // The Shizuku connection completes in the background, so the test waits for its text
            // instead of asserting right after the tap.
            tap("Connect Shizuku color controls")
            awaitText("Shizuku color controls connected")
            assertTrue(SaturationControl.isReady())
            compose.onNodeWithText("Connect Shizuku color controls").assertDoesNotExist()
        }
    }

    @Test
    fun paperFinishSavesWarmthGrainAndContrast() {
        launch("Display Style").use {
            slide(1, 0.5f)
            slide(2, 2f)
            slide(3, 4f)
            switch("High Contrast Text")
            // Warmth, grain and grain size are saved as the raw slider values.
            assertEquals(0.5f, config.paperWarmth)
            assertEquals(2f, config.paperGrainIntensity)
            assertEquals(4f, config.paperGrainSize)
            assertTrue(config.isHighContrastText)
            shows("Grain size · 4.0×")
        }
    }

    @Test
    fun paperEffectsSaveTextureAndShadows() {
        launch("Display Style").use {
            switch("Texture")
            // The Newsprint Dots chip is saved as DitherMatrixType.ORDERED_DOTS.
            tap("Newsprint Dots")
            slide(4, 0.5f)
            shows("Texture strength · 50%")
            // Index 1 takes the second toggle that has a Residual shadows sibling, not the first.
            switch("Residual shadows", 1)
            with(config) {
                assertTrue(ditheringEnabled)
                assertEquals(DitherMatrixType.ORDERED_DOTS, ditherMatrixType)
                assertEquals(0.5f, ditheringIntensity)
                assertTrue(ghostingSimulationEnabled)
            }
        }
    }

    @Test
    fun paperBuildupCountsAndClearsWhileOn() {
        AndroidHost.grant("secure", "notifications", "overlay", "accessibility")
        launch().use {
            tap("Grayscale")
            tap("Turn on Calm Screen")
            tap("Display Style")
            switch("E-paper buildup")
            // The chips scroll sideways inside the page: the card is brought into view first.
            compose.onNodeWithText("Clear paper (0)").performScrollTo()
            tap("32")
            assertTrue(config.grainBuildupEnabled)
            assertEquals(32, config.grainClearAfter)
            // Two app switches the engine reports are two content changes.
            listOf("com.example.reader", "com.example.news").forEach {
                // Each window-state change from a different package counts as one content change,
                // so two events raise the counter to two, which the Clear paper chip shows.
                AndroidHost.accessibility!!.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                    .apply { packageName = it; className = "android.app.Activity" })
            }
            tap("Clear paper (2)")
            // Tapping the chip empties the overlay service's residue count and relabels the chip
            // "Clear paper (0)".
            assertEquals(0, EInkOverlayService.residueCount.value)
            shows("Clear paper (0)")
        }
    }

    @Test
    fun cardEditsReapplyWhileOn() {
        AndroidHost.grant("secure", "notifications", "overlay", "accessibility")
        launch().use {
            tap("Grayscale")
            tap("Turn on Calm Screen")
            tap("Display Style")
            switch("High Contrast Text")
            // Right after the switch nothing is written yet, and the key is still absent.
            assertNull(secure("high_text_contrast_enabled"))
            // Bursts of edits are applied together, 250 ms after the last.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            assertEquals("1", secure("high_text_contrast_enabled"))
        }
    }
}
