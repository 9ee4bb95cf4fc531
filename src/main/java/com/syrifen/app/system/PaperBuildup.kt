package com.syrifen.app.system

// Counts changes and signals when the auto-clear threshold is reached.
class PaperBuildup {
    companion object {
        const val MAX_CHANGES = 1_000
    }
    private var count = 0

    fun getCount() = count
    fun change(autoClearAfter: Int): Boolean {
        count = (count + 1).coerceAtMost(MAX_CHANGES)
        // Zero or negative disables auto-clear. Other thresholds are clamped to 4..1000, so 2
        // behaves as 4. The count is capped at MAX_CHANGES.
        if (autoClearAfter > 0 && count >= autoClearAfter.coerceIn(4, MAX_CHANGES)) {
            clear()
            return true
        }
        return false
    }

    fun clear() { count = 0 }
}
