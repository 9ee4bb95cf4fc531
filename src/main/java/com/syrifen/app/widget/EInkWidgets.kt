/*
 * Builds and refreshes the home-screen widgets. Callers can refresh at once with updateAll, batch
 * refreshes with schedule, or use animateAction to show a short pulse frame. Each path ends in
 * update, which picks a layout from the widget's reported minimum size and has views fill it from
 * preferences, overlay state and WidgetActions flags. Buttons send foreground-service intents to
 * WidgetControlService, keyed by action name. pin asks the launcher to add one of the three
 * providers.
 */
package com.syrifen.app.widget

import android.animation.ValueAnimator
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.RemoteViews
import com.syrifen.app.MainActivity
import com.syrifen.app.R
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.service.EInkOverlayService
import com.syrifen.app.system.SystemSettingsManager

object EInkWidgets {
    /**
     * Delayed refreshes run on the main looper, whatever thread posted them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while a scheduled refresh is waiting, so repeated schedule calls within that second
     * collapse into one update.
     */
    private var pending = false
    /**
     * Elapsed-realtime deadline: while the clock is below it, views shows the pulse frame. Zero
     * means no pulse.
     */
    private var pulseUntil = 0L
    /**
     * Bumped by every animateAction call. Only the newest pulse's delayed callback clears
     * pulseUntil; an older callback sees a newer revision and does nothing.
     */
    private var pulseRevision = 0

    /**
     * Order matters here: pin indexes this list, with 0 for compact, 1 for wide and 2 for large.
     */
    val providers = listOf(CompactWidget::class.java, WideWidget::class.java, LargeWidget::class.java)

    fun animateAction(context: Context) {
        // When the system has animations turned off, this returns before any pulse or refresh
        // happens.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        pulseRevision += 1
        val revision = pulseRevision
        // Example: a tap at 5000 ms sets the deadline to 6100. A second tap at 5500 moves it to
        // 6600 and bumps the revision, so the first callback ignores itself and the second clears
        // the pulse at 6600.
        pulseUntil = SystemClock.elapsedRealtime() + 1_100
        updateAll(context)
        main.postDelayed({ if (revision == pulseRevision) { pulseUntil = 0; updateAll(context.applicationContext) } }, 1_100)
    }

    fun schedule(context: Context) {
        // The posted refresh reads state when it runs, so changes made during the wait still
        // appear.
        if (pending) return
        pending = true
        main.postDelayed({ pending = false; updateAll(context.applicationContext) }, 1_000)
    }

    fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // Rebuilds every placed instance of all three providers, not only the one that was tapped.
        providers.forEach { provider -> manager.getAppWidgetIds(ComponentName(context, provider)).forEach { update(context, it) } }
    }

    /**
     * Width is tested first. For example, 200x300 gives compact, 280x120 gives wide and 280x180
     * gives large.
     */
    fun layout(width: Int, height: Int) = when {
        width < 230 -> R.layout.widget_compact
        height < 150 -> R.layout.widget_wide
        else -> R.layout.widget_large
    }

    fun update(context: Context, id: Int) {
        val manager = AppWidgetManager.getInstance(context)
        val options = manager.getAppWidgetOptions(id)
        val providerName = manager.getAppWidgetInfo(id)?.provider?.className
        // These fallbacks apply when the launcher reports no size, and each maps through layout to
        // its own provider's layout. Missing provider info falls back to compact.
        val defaults = when (providerName) {
            LargeWidget::class.java.name -> 280 to 180
            WideWidget::class.java.name -> 280 to 90
            else -> 140 to 90
        }
        val view = layout(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, defaults.first),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, defaults.second)
        )
        manager.updateAppWidget(id, views(context, view))
    }

    fun views(context: Context, selectedLayout: Int) = RemoteViews(context.packageName, selectedLayout).apply {
        val config = EInkPreferences.getInstance(context).config
        val active = config.isEInkActive
        val suspended = active && SystemSettingsManager.isSuspended
        // Precedence runs connecting, then setup needed, then suspended, then active. The compact
        // layout gets the shorter labels.
        setTextViewText(R.id.widget_state, when {
            WidgetActions.connecting -> "Connecting…"
            WidgetActions.setupNeeded -> "Setup needed"
            suspended -> if (selectedLayout == R.layout.widget_compact) "Paused" else "Auto-paused"
            active -> if (selectedLayout == R.layout.widget_compact) "On" else "Mode is on"
            else -> if (selectedLayout == R.layout.widget_compact) "Off" else "Ready when you are"
        })
        setTextViewText(R.id.widget_toggle, if (WidgetActions.connecting) "Cancel" else if (active) "Turn off" else "Turn on")
        // Child index of widget_motion: 2 during a pulse, otherwise 1 when active and 0 when off.
        setInt(R.id.widget_motion, "setDisplayedChild", if (SystemClock.elapsedRealtime() < pulseUntil) 2 else if (active) 1 else 0)
        // Example: saturation 30 with grain 0.5 shows "70% muted · Grain 50%". The fraction is
        // truncated, not rounded.
        setTextViewText(R.id.widget_stats, "${100 - config.saturationPercent}% muted  ·  Grain ${(config.paperGrainIntensity * 100).toInt()}%")
        setTextViewText(R.id.widget_detail, "Warmth ${(config.paperWarmth * 100).toInt()}%  ·  ${EInkOverlayService.residueCount.value} buildup")

        // Only the off-and-idle state sends enable. When active or connecting it sends restore,
        // which is also the Cancel action.
        val primary = action(context, if (!active && !WidgetActions.connecting) "enable" else "restore")
        setOnClickPendingIntent(R.id.widget_toggle, primary)
        setOnClickPendingIntent(R.id.widget_clear, action(context, "clear"))
        setOnClickPendingIntent(R.id.widget_restore, action(context, "restore"))
        setOnClickPendingIntent(R.id.widget_root, primary)
        // While setup is needed, tapping the status text opens MainActivity on the Setup page
        // instead of toggling the mode.
        setOnClickPendingIntent(R.id.widget_state, if (WidgetActions.setupNeeded) PendingIntent.getActivity(context, 901, Intent(context, MainActivity::class.java).putExtra("page", "Setup"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else primary)
    }

    /**
     * Each action name hashes to its own request code. FLAG_UPDATE_CURRENT reuses that slot on
     * every rebuild.
     */
    private fun action(context: Context, action: String): PendingIntent = PendingIntent.getForegroundService(
        context, action.hashCode(), Intent(context, WidgetControlService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun pin(context: Context, index: Int): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        // The index is clamped, so -1 pins compact and 5 pins large. Returns false if the launcher
        // cannot pin or rejects the request.
        return manager.isRequestPinAppWidgetSupported && manager.requestPinAppWidget(ComponentName(context, providers[index.coerceIn(0, 2)]), null, null)
    }
}
