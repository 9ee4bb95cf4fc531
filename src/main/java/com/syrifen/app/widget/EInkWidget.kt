/*
 * Base provider for the three widget sizes. Every update and every resize is passed to
 * EInkWidgets.update, one call per widget id.
 */
package com.syrifen.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

open class EInkWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = ids.forEach { EInkWidgets.update(context, it) }
    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) = EInkWidgets.update(context, id)
}
