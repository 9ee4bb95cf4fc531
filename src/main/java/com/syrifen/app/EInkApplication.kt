/*
 * When the process starts, calls EInkController.recover first, then collects the preferences
 * config flow on the main thread and calls EInkWidgets.schedule for the current config and for
 * each later change.
 */
package com.syrifen.app

import android.app.Application

import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.system.EInkController
import com.syrifen.app.widget.EInkWidgets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class EInkApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        EInkController.recover(this)
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            EInkPreferences.getInstance(this@EInkApplication).configFlow.collect {
                EInkWidgets.schedule(this@EInkApplication)
            }
        }
    }
}
