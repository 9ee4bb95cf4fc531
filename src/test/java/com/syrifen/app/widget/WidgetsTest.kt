/*
 * Robolectric tests of the home-screen widgets from end to end. bind() installs a provider, binds
 * an id and sends the update broadcast, then texts() and click() read and press the views Android
 * drew. Each click is followed by AndroidHost.settle(), and pass() advances the main looper for
 * timed steps such as connection timeouts. The cases cover the state and stats text, turning the
 * mode on and off, the buildup counter, a start that needs setup, and cancel and clear with the
 * mode off.
 */
package com.syrifen.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.syrifen.app.MainActivity
import com.syrifen.app.R
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.VisualMode
import com.syrifen.app.host.AndroidHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app get() = AndroidHost.app
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val active get() = EInkPreferences.getInstance(app).config.isEInkActive

    @Before fun setUp() = AndroidHost.reset()

    /** The launcher binds a widget of the provider's size, then Android asks it to draw. */
    private fun bind(provider: Class<out EInkWidget>, id: Int): Int {
        val component = ComponentName(app, provider)
        // Registers the provider with the shadow manager so that bindAppWidgetId can bind id to
        // it.
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = component })
        widgets.bindAppWidgetId(id, component)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        AndroidHost.settle()
        return id
    }

    /**
     * Defaults to the four text views of the large widget; for a compact widget, callers pass only
     * the views they read.
     */
    private fun texts(id: Int, vararg views: Int = intArrayOf(R.id.widget_state, R.id.widget_toggle, R.id.widget_stats, R.id.widget_detail)) =
        views.map { widgets.getViewFor(id).findViewById<TextView>(it).text.toString() }

    private fun click(id: Int, view: Int) {
        widgets.getViewFor(id).findViewById<View>(view).performClick()
        AndroidHost.settle()
    }

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun widgetShowsStateAndStatsAndItsButtonsRunTheMode() {
        AndroidHost.grant("secure", "notifications", "overlay", "accessibility")
        // Saturation 30 is shown as 70% muted, and warmth 0.2 as 20%.
        EInkPreferences.getInstance(app).setConfig(EInkConfig(saturationPercent = 30, paperWarmth = 0.2f, grainBuildupEnabled = true))
        val large = bind(LargeWidget::class.java, 1)
        val compact = bind(CompactWidget::class.java, 2)
        assertEquals(listOf("Ready when you are", "Turn on", "70% muted  ·  Grain 0%", "Warmth 20%  ·  0 buildup"), texts(large))
        assertEquals(listOf("Off"), texts(compact, R.id.widget_state))

        click(large, R.id.widget_toggle)
        assertEquals(true, active)
        assertEquals(listOf("Mode is on", "Turn off"), texts(large, R.id.widget_state, R.id.widget_toggle))
        // The compact widget changed too, so a toggle on one widget redraws both bound widgets.
        assertEquals(listOf("On"), texts(compact, R.id.widget_state))

        // Two scroll events a second apart each count as one buildup, which reads "2 buildup" once
        // the last second has passed.
        repeat(2) {
            pass(1_000)
            AndroidHost.accessibility!!.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED)
                .apply { packageName = "com.example.reader"; className = "android.widget.ListView" })
        }
        pass(1_000)
        assertEquals(listOf("Warmth 20%  ·  2 buildup"), texts(large, R.id.widget_detail))
        click(large, R.id.widget_clear)
        // Clear empties the counter, and the large widget redraws with 0.
        assertEquals(listOf("Warmth 20%  ·  0 buildup"), texts(large, R.id.widget_detail))

        click(large, R.id.widget_toggle)
        assertEquals(false, active)
        assertEquals(listOf("Ready when you are", "Turn on"), texts(large, R.id.widget_state, R.id.widget_toggle))
    }

    @Test fun widgetThatCannotStartSaysSetupNeededAndLinksToSetup() {
        EInkPreferences.getInstance(app).setConfig(EInkConfig(visualMode = VisualMode.MUTED_COLOR, saturationPercent = 50))
        val id = bind(CompactWidget::class.java, 1)
        // A double tap: the second "Turn on" arrives before the launcher shows "Cancel".
        widgets.getViewFor(id).findViewById<View>(R.id.widget_toggle).apply { performClick(); performClick() }
        AndroidHost.settle()
        assertEquals(listOf("Connecting…", "Cancel"), texts(id, R.id.widget_state, R.id.widget_toggle))
        // Muted colors cannot connect here, so after 2 seconds the start gives up with a toast
        // that points to Setup.
        pass(2_000)
        assertEquals(listOf("Setup needed", "Turn on"), texts(id, R.id.widget_state, R.id.widget_toggle))
        assertEquals("Start and authorize Shizuku in Setup, then try the widget again.", ShadowToast.getTextOfLatestToast())
        pass(1_500)
        AndroidHost.settle()
        // 1.5 seconds later, the WidgetControlService that ran the start is gone.
        assertNull(AndroidHost.service(WidgetControlService::class.java))

        click(id, R.id.widget_state)
        val page = shadowOf(app).nextStartedActivity
        // Once setup is needed, the state text opens MainActivity on the Setup page.
        assertEquals(MainActivity::class.java.name to "Setup", page.component!!.className to page.getStringExtra("page"))
    }

    @Test fun cancelWhileConnectingAndClearWithoutOverlay() {
        EInkPreferences.getInstance(app).setConfig(EInkConfig(visualMode = VisualMode.MUTED_COLOR, saturationPercent = 50))
        val id = bind(CompactWidget::class.java, 1)
        // Cancel while connecting ends the start without a Setup warning.
        click(id, R.id.widget_toggle)
        click(id, R.id.widget_toggle)
        pass(2_000)
        // The second tap is Cancel, so the widget is back to Off with no setup warning.
        assertEquals(listOf("Off", "Turn on"), texts(id, R.id.widget_state, R.id.widget_toggle))
        // Clear paper with the mode off has no overlay to clear.
        click(id, R.id.widget_clear)
        // Clear with the mode off only shows this toast.
        assertEquals("Turn on E Ink Mode to clear paper", ShadowToast.getTextOfLatestToast())
    }
}
