/*
 * Collects error messages; an empty list means the operation succeeded.
 */
package com.syrifen.app.system

data class SettingsResult(val errors: List<String> = emptyList()) {
    val success: Boolean get() = errors.isEmpty()
}
