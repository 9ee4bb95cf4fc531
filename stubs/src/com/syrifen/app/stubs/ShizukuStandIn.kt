/*
 * Stand-in for the Shizuku server (the Shizuku app's moe.shizuku.server.IShizukuService), and for the
 * device's package manager applying a `pm grant` made through the `pm` stand-in in stubs/bin.
 *
 * It reaches the app as the real server does: its binder goes to the app's ShizukuProvider
 * (content://<package>.shizuku, call "sendBinder" with a BinderContainer). It serves the calls the
 * Shizuku client library makes: version 13, uid 2000 (shell), attachApplication/bindApplication,
 * permission check and request (the user's answer is `allow`), addUserService/removeUserService.
 *
 * Limits: the server and the user services run in the app's own process (one JVM under Robolectric),
 * not in a shell-uid process; a user service is never sent its destroy transaction, because
 * SettingsGrantService.destroy ends the process with exitProcess: removal runs the colour reset that
 * destroy runs first (restoreAppColors) and drops the instance. Other calls throw.
 * The device shell stand-ins keep their state in the folder STUB_DEVICE_DIR names.
 */
package com.syrifen.app.stubs

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.syrifen.app.system.ISettingsGrant
import java.io.File
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants as C

class ShizukuStandIn private constructor(private val app: Application, @Volatile var allow: Boolean) :
    IShizukuService.Stub() {
    private class UserService(val version: Int, val binder: IBinder) {
        val connections = mutableSetOf<IShizukuServiceConnection>()
    }

    private val services = mutableMapOf<String, UserService>()
    @Volatile private var granted = false
    @Volatile private var alive = true
    private var client: IShizukuApplication? = null

    override fun pingBinder() = alive
    override fun isBinderAlive() = alive
    override fun getVersion() = 13
    override fun getUid() = 2000
    override fun getSELinuxContext() = "u:r:shell:s0"
    override fun checkPermission(permission: String?) = PackageManager.PERMISSION_GRANTED
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        client = application
        application.bindApplication(Bundle().apply {
            putInt(C.BIND_APPLICATION_SERVER_VERSION, getVersion())
            putInt(C.BIND_APPLICATION_SERVER_PATCH_VERSION, 5)
            putInt(C.BIND_APPLICATION_SERVER_UID, getUid())
            putString(C.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext())
            putBoolean(C.BIND_APPLICATION_PERMISSION_GRANTED, granted)
        })
    }

    /** The Shizuku app's permission dialog, answered with `allow`; a grant is remembered. */
    override fun requestPermission(requestCode: Int) {
        granted = granted || allow
        client?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(C.REQUEST_PERMISSION_REPLY_ALLOWED, granted)
        })
    }

    /** One instance per tag (or class) and version, created in this process; a new version replaces it. */
    @Synchronized
    override fun addUserService(connection: IShizukuServiceConnection, options: Bundle): Int {
        val component = options.getParcelable(C.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!
        val key = options.getString(C.USER_SERVICE_ARG_TAG) ?: component.className
        val version = options.getInt(C.USER_SERVICE_ARG_VERSION_CODE)
        val service = services[key]?.takeIf { it.version == version } ?: run {
            drop(key)
            val instance = Class.forName(component.className, true, app.classLoader)
                .getDeclaredConstructor().newInstance() as IBinder
            UserService(version, DeviceBinder(instance)).also { services[key] = it }
        }
        service.connections += connection
        connection.connected(service.binder)
        return 0
    }

    @Synchronized
    override fun removeUserService(connection: IShizukuServiceConnection?, options: Bundle): Int {
        val key = options.getString(C.USER_SERVICE_ARG_TAG)
            ?: options.getParcelable(C.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!.className
        if (options.getBoolean(C.USER_SERVICE_ARG_REMOVE)) drop(key) else services[key]?.connections?.remove(connection)
        return 0
    }

    private fun drop(key: String) {
        val service = services.remove(key) ?: return
        ISettingsGrant.Stub.asInterface(service.binder).restoreAppColors()
        service.connections.forEach { it.died() }
    }

    /** The user service's binder; after each call, grants recorded by `pm grant` reach the app. */
    private inner class DeviceBinder(private val service: IBinder) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            service.transact(code, data, reply, flags).also { applyGrants() }
    }

    private fun applyGrants() {
        val grants = File(deviceDir(), "grants").takeIf { it.exists() }?.readLines() ?: return
        grants.map { it.split(' ') }.filter { it[0] == app.packageName }
            .forEach { shadowOf(app).grantPermissions(it[1]) }
    }

    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?) = unsupported()
    override fun getSystemProperty(name: String?, defaultValue: String?) = unsupported()
    override fun setSystemProperty(name: String?, value: String?) = unsupported()
    override fun exit() = unsupported()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = unsupported()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = unsupported()
    override fun isHidden(uid: Int) = unsupported()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) =
        unsupported()
    override fun getFlagsForUid(uid: Int, mask: Int) = unsupported()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = unsupported()
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not served by the Shizuku stand-in")

    companion object {
        private var current: ShizukuStandIn? = null

        /** The stand-in device's state folder, which the start command and the test setup name. */
        fun deviceDir() = File(System.getenv("STUB_DEVICE_DIR")
            ?: error("STUB_DEVICE_DIR is not set; the start command and the test setup set it"))

        /** Starts a Shizuku server whose permission dialog answers `allow`, and hands it to the app. */
        fun install(app: Application, allow: Boolean = true): ShizukuStandIn {
            stop()
            deviceDir() // fails here, clearly, when STUB_DEVICE_DIR is unset
            val server = ShizukuStandIn(app, allow).also { current = it }
            app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), "sendBinder", null,
                Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(server)) })
            return server
        }

        /** The server dies, taking its user services with it, as when Shizuku stops. */
        fun stop() {
            val server = current ?: return
            current = null
            server.alive = false
            synchronized(server) { server.services.values.flatMap { it.connections }.forEach { it.died() } }
            Shizuku.onBinderReceived(null, server.app.packageName)
        }

        /**
         * Between tests, on the test thread: the server stops and the app hears of it (the main looper
         * runs), and the device is fresh, with full colour and no grants.
         */
        fun reset() {
            stop()
            shadowOf(Looper.getMainLooper()).idle()
            deviceDir().deleteRecursively()
        }

        /** A package's layer saturation on the stand-in device as the `cmd` stand-in keeps it (100 when unset). */
        fun layerSaturation(pkg: String, caller: String = "com.syrifen.app"): Int =
            File(deviceDir(), "layer/$pkg").takeIf { it.exists() }?.readLines()
                ?.firstOrNull { it.startsWith("$caller ") }?.substringAfter(' ')?.toInt() ?: 100

        /** The display-wide saturation on the stand-in device (100 when unset). */
        fun globalSaturation(): Int = File(deviceDir(), "saturation").takeIf { it.exists() }?.readText()?.trim()?.toInt() ?: 100
    }
}
