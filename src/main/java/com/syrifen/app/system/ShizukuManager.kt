/*
 * Obtains the WRITE_SECURE_SETTINGS permission through a Shizuku user service instead of ADB. The
 * grant flow first asks for Shizuku permission if it is missing, using a result listener. It then
 * binds SettingsGrantService and calls grantSecureSettings on a worker thread. Back on the main
 * thread it checks the permission again before reporting. The shared busy flag and each call's
 * local completed flag stop overlapping or repeated reports. A timeout is posted before binding or
 * requesting, so every accepted call ends in finish.
 */
package com.syrifen.app.system

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executors
import rikka.shizuku.Shizuku

object ShizukuManager {
    /**
     * The permission listener compares against this code to ignore results for other Shizuku
     * requests.
     */
    const val REQUEST_CODE_SHIZUKU = 1001
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker thread keeps the blocking binder call off the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set by the grant flow and cleared only in finish, so a second call is rejected until the
     * first one reports.
     */
    private var busy = false

    fun isShizukuAvailable(): Boolean =
        runCatching { Shizuku.pingBinder() && !Shizuku.isPreV11() }.getOrDefault(false)

    fun hasShizukuPermission(): Boolean =
        runCatching { isShizukuAvailable() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }
            .getOrDefault(false)

    fun requestShizukuPermission() {
        runCatching { Shizuku.requestPermission(REQUEST_CODE_SHIZUKU) }
    }

    fun grantSecureSettingsViaShizuku(context: Context, onResult: (Boolean, String) -> Unit) {
        if (busy) return onResult(false, "A permission request is already running.")
        if (!isShizukuAvailable()) return onResult(false, "Start Shizuku first, or use ADB setup.")
        busy = true
        val app = context.applicationContext
        val args = Shizuku.UserServiceArgs(
            ComponentName(app.packageName, SettingsGrantService::class.java.name)
        ).daemon(false)
            .processNameSuffix("settings_grant")
            .version(2)
        var completed = false
        var connection: ServiceConnection? = null
        var listener: Shizuku.OnRequestPermissionResultListener? = null
        lateinit var timeout: Runnable

        // Setting completed first turns any later callback into a no-op, such as a disconnect
        // after unbinding or a late timeout. It also removes the timeout and listener and unbinds
        // the service with removal requested.
        fun finish(success: Boolean, message: String) {
            if (completed) return
            completed = true
            busy = false
            main.removeCallbacks(timeout)
            listener?.let(Shizuku::removeRequestPermissionResultListener)
            connection?.let { runCatching { Shizuku.unbindUserService(args, it, true) } }
            onResult(success, message)
        }

        fun bind() {
            val conn = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    // The binder call may block, so it runs on the worker, and its outcome is
                    // posted back to the main handler.
                    worker.execute {
                        val code = runCatching {
                            ISettingsGrant.Stub.asInterface(binder).grantSecureSettings()
                        }
                        main.post {
                            // Success needs both a return code of 0 and a fresh permission check,
                            // so code 0 with the check still failing is reported as a failure.
                            val ok = code.getOrNull() == 0 && SystemSettingsManager.hasWriteSecureSettings(app)
                            finish(ok, if (ok) "Write Secure Settings granted and verified."
                            else "Shizuku could not grant permission. Use ADB setup.")
                        }
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) =
                    finish(false, "Shizuku disconnected. Retry permission setup.")
            }
            // Stored before binding so that finish can unbind even when bindUserService throws.
            connection = conn
            runCatching { Shizuku.bindUserService(args, conn) }
                .onFailure { finish(false, "Shizuku setup failed: ${it.message}") }
        }

        timeout = Runnable { finish(false, "Shizuku request timed out. You can retry or use ADB setup.") }
        // Gives the whole flow 15,000 ms, covering both the permission prompt and the service
        // call.
        main.postDelayed(timeout, 15_000L)
        // An existing Shizuku grant skips the prompt and binds straight away.
        if (hasShizukuPermission()) bind() else {
            val result = Shizuku.OnRequestPermissionResultListener { code, grant ->
                if (code == REQUEST_CODE_SHIZUKU && !completed) {
                    if (grant == PackageManager.PERMISSION_GRANTED) bind()
                    else finish(false, "Shizuku permission was denied.")
                }
            }
            listener = result
            // The listener is registered before the request so a quick result is not missed.
            Shizuku.addRequestPermissionResultListener(result)
            runCatching { Shizuku.requestPermission(REQUEST_CODE_SHIZUKU) }
                .onFailure { finish(false, "Could not request Shizuku access.") }
        }
    }

    /**
     * Builds the manual fallback command, with this app's package name inserted.
     */
    fun getAdbCommand(context: Context): String =
        "adb shell pm grant ${context.packageName} android.permission.WRITE_SECURE_SETTINGS"
}
