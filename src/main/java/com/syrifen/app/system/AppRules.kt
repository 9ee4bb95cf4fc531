/*
 * Classifies packages for the e-ink rules. A fixed set of system, settings, document, permission
 * and phone packages is always protected. Whitelisted packages are bypassed only when the smart
 * whitelist is on. A gate requires an enabled gate feature, a listed distracting app that is not
 * bypassed, and a package other than this app.
 */
package com.syrifen.app.system

import com.syrifen.app.data.EInkConfig

object AppRules {
    /**
     * "incallui" and "dialer" match as substrings, so any package containing them counts as
     * protected.
     */
    fun protectedPackage(pkg: String): Boolean = pkg == "android" ||
        pkg.startsWith("com.android.permissioncontroller") || pkg.startsWith("com.google.android.permissioncontroller") ||
        pkg == "com.android.systemui" || pkg == "com.android.settings" ||
        pkg == "com.android.documentsui" || pkg == "com.google.android.documentsui" ||
        pkg.contains("incallui") || pkg.contains("dialer") || pkg == "com.samsung.android.app.telephonyui" ||
        pkg == "com.google.android.dialer"

    fun bypass(pkg: String, config: EInkConfig): Boolean = protectedPackage(pkg) ||
        (config.smartWhitelistEnabled && config.colorWhitelistPackages.contains(pkg))

    fun gate(pkg: String, ownPackage: String, config: EInkConfig): Boolean =
        pkg != ownPackage && !bypass(pkg, config) && config.intentionalGateEnabled && pkg in config.distractingAppPackages
}
