package com.syrifen.app.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.syrifen.app.R

/**
 * Short-lived foreground worker for widget button presses.
 *
 * The activation itself still runs on the process main thread; the service
 * stays alive until the dispatched action has settled.
 */
class WidgetControlService : Service() {
    private var latestStartId = 0

    override fun onCreate() {
        super.onCreate()
        val channelId = "eink_widget_actions"
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channelId, "Widget controls", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_eink_tile)
            .setContentTitle("Updating E Ink Mode")
            .setContentText("Applying your widget control…")
            .setOngoing(true)
            .setSilent(true)
            .build()
        // Entering the foreground in onCreate happens once per service instance, before any action
        // from onStartCommand runs.
        startForeground(2002, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        val action = intent?.action
        if (action in setOf(
                "enable",
                "clear",
                "restore"
            )
        ) {
            EInkWidgets.animateAction(applicationContext)
            WidgetActions.dispatch(applicationContext, action!!) {
                // The 1.4 s delay keeps the service alive while the widget animation and refresh
                // show. The newest start id is used, so a start that arrived meanwhile and skipped
                // its own stop does not keep the service running.
                Handler(mainLooper).postDelayed({
                    // While a start is still running this skips the stop. That start's own
                    // callback schedules a later one.
                    if (!WidgetActions.busy) stopSelfResult(latestStartId)
                }, 1_400L)
            }
        } else if (!WidgetActions.busy) {
            // Unknown action: stop unless a start is still running.
            stopSelfResult(startId)
        }
        // After the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // A pending start must not outlive the service that keeps the process in the foreground.
        WidgetActions.cancelPending(applicationContext)
        super.onDestroy()
    }
}
