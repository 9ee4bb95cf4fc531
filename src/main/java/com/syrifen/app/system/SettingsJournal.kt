package com.syrifen.app.system

import org.json.JSONException

/** Original values for settings changed by this app. */
interface SettingsJournal {
    /**
     * Each key maps to its value before the first change; null is stored as read.
     */
    fun load(): Map<SettingKey, String?>

    @Throws(JSONException::class)
    fun save(values: Map<SettingKey, String?>)
}
