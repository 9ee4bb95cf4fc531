/*
 * Records which permissions and connections are currently granted; each defaults to false.
 */
package com.syrifen.app.system

data class SetupAccess(
    val secure: Boolean = false,
    val notifications: Boolean = false,
    val colors: Boolean = false,
    val overlay: Boolean = false,
    val accessibility: Boolean = false,
    val modifySystem: Boolean = false,
    val colorRecovery: Boolean = false
)
