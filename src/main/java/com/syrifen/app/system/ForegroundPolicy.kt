/*
 * Picks which foreground windows to ignore: system UI, this app's windows other than MainActivity,
 * and transient keyboard, volume, toast and popup windows.
 */
package com.syrifen.app.system

object ForegroundPolicy {
    /**
     * Transient windows match by case-insensitive substring, so any class name containing Toast
     * counts.
     */
    fun ignoreWindow(pkg: String, className: String, ownPackage: String): Boolean =
        pkg == "com.android.systemui" ||
            (pkg == ownPackage && className != "com.syrifen.app.MainActivity") ||
            listOf(
                "SoftInputWindow",
                "InputMethodService",
                "VolumeDialog",
                "Toast",
                "PopupWindow"
            ).any { className.contains(it, ignoreCase = true) }
}
