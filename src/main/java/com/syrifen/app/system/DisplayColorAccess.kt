/*
 * Reads display color state and sets a level, possibly throwing RemoteException.
 */
package com.syrifen.app.system

import android.os.RemoteException

interface DisplayColorAccess { fun state(): DisplayColorState; @Throws(RemoteException::class) fun set(level: Int): Boolean }
