/*
 * Abstracts applying a saturation level to a named target. Only apply must be implemented, and the
 * other members fall back to defaults.
 */
package com.syrifen.app.system

import android.os.RemoteException

interface SaturationBackend {
    @Throws(RemoteException::class)
    fun apply(target: String, level: Int): Boolean
    @Throws(RemoteException::class)
    fun setDisplay(level: Int): Boolean = false
    fun displayState(): DisplayColorState = DisplayColorState.UNAVAILABLE
    @Throws(RemoteException::class)
    fun inspect(target: String): String =
        "Color-state inspection unavailable for this backend."
}
