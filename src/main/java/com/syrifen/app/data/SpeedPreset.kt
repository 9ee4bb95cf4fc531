/*
 * Pairs each animation speed preset with its multiplier, label and description. Higher scales mean
 * slower transitions, and CUSTOM carries -1 instead of a real multiplier.
 */
package com.syrifen.app.data

enum class SpeedPreset(val scale: Float, val label: String, val desc: String) {
    INSTANT(0.0f, "0.0x Instant", "Zero system transition animations"),
    NORMAL(1.0f, "1.0x Normal", "Standard Android animation speeds"),
    CALM(2.0f, "2.0x Calm", "Twice as slow, relaxed and deliberate transitions"),
    ZEN(5.0f, "5.0x Zen Reader", "Five times the system animation duration"),
    DETOX(10.0f, "10.0x Digital Detox", "Extreme friction, heavily discourages app switching"),
    CUSTOM(-1.0f, "Custom", "User defined animation speed multiplier")
}
