/*
 * Maps an EInkConfig to how colors are muted. MONOCHROME, WARM_SEPIA and zero-percent MUTED_COLOR
 * count as native grayscale, while MUTED_COLOR at 1 to 99 percent needs the privileged service.
 * displayLevel gives a display-wide level only when displayWideMuted is set, and target names a
 * per-app layer only when it is not.
 */
package com.syrifen.app.system

import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.VisualMode

object SaturationPolicy {
    fun nativeGrayscale(config: EInkConfig): Boolean =
        config.visualMode in setOf(VisualMode.MONOCHROME, VisualMode.WARM_SEPIA) ||
            (config.visualMode == VisualMode.MUTED_COLOR && config.saturationPercent == 0)

    fun requiresShizuku(config: EInkConfig): Boolean =
        config.visualMode == VisualMode.MUTED_COLOR && config.saturationPercent in 1..99

    fun displayLevel(pkg: String, config: EInkConfig, suspended: Boolean): Int =
        when {
            !config.isEInkActive -> 100
            !requiresShizuku(config) -> 100
            !config.displayWideMuted -> 100
            suspended -> 100
            AppRules.bypass(pkg, config) -> 100
            else -> config.saturationPercent
        }

    /**
     * Example: "com.app" passes, while "app" (no dot) and "1x.app" (leading digit) fail.
     */
    fun validPackage(pkg: String): Boolean =
        pkg.length in 3..255 &&
            pkg.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))

    fun target(pkg: String, config: EInkConfig, suspended: Boolean): String? {
        if (!config.isEInkActive || !requiresShizuku(config) || config.displayWideMuted) return null
        if (suspended || AppRules.bypass(pkg, config)) return null
        return pkg.takeIf(::validPackage)
    }
}
