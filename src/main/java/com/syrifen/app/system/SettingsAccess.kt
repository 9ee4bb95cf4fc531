package com.syrifen.app.system

/** Reads and writes Android settings. */
interface SettingsAccess {
    /**
     * Null values are journaled and written back unchanged, so read and write must agree on null.
     */
    fun read(key: SettingKey): String?
    fun write(key: SettingKey, value: String?): Boolean
}
