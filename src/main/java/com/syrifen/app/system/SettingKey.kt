package com.syrifen.app.system

/**
 * Exact Android setting coordinate: the settings table and the setting name.
 */
data class SettingKey(val table: String, val name: String)
