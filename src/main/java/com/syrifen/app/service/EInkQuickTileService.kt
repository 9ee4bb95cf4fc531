/*
 * Quick Settings tile that toggles e-ink mode through EInkController, resetting when the config
 * reports active and activating otherwise. The tile is refreshed from the config when it starts
 * listening and after each click.
 */
package com.syrifen.app.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.system.EInkController

class EInkQuickTileService : TileService() {
    private lateinit var prefs: EInkPreferences

    override fun onCreate() {
        super.onCreate()
        prefs = EInkPreferences.getInstance(this)
    }

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        if (prefs.config.isEInkActive) {
            EInkController.reset(this)
        } else {
            EInkController.activate(this)
        }
        // Re-reads the config after the controller call, so the tile reflects whatever state the
        // toggle actually produced.
        updateTileState()
    }

    private fun updateTileState() {
        val tile = qsTile ?: return
        val active = prefs.config.isEInkActive
        tile.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        
        // The active label shows only the first four characters of the visual mode's name.
        tile.label = if (active) "E-Ink (${prefs.config.visualMode.name.take(4)})" else "E-Ink Mode"
        tile.updateTile()
    }
}
