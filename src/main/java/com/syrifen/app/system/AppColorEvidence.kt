/*
 * Cuts one package's block out of a text dump. The block starts at the line that trims to
 * "package:" and continues through blank lines or lines indented deeper than that header. The
 * result is capped at 18 lines and 2500 characters, and a fixed message is returned when no header
 * matches.
 */
package com.syrifen.app.system

object AppColorEvidence {
    fun excerpt(dump: String, target: String): String {
        // An invalid package name throws IllegalArgumentException before the dump is searched.
        require(SaturationPolicy.validPackage(target))
        val lines = dump.lineSequence().toList()
        val start = lines.indexOfFirst { it.trim() == "$target:" }
        if (start < 0) return "Android exposed no app-color entry for $target. Command acceptance does not verify rendering."
        val indent = lines[start].takeWhile(Char::isWhitespace).length
        return lines.drop(start)
            .takeWhileIndexed { index, line -> index == 0 || line.isBlank() || line.takeWhile(Char::isWhitespace).length > indent }
            .take(18).joinToString("\n").take(2500)
    }

    /**
     * Unlike takeWhile, the predicate also receives each element's index, which lets the header
     * line (index 0) always pass.
     */
    private fun <T> List<T>.takeWhileIndexed(predicate: (Int, T) -> Boolean): List<T> {
        val out = ArrayList<T>()
        for ((index, value) in withIndex()) { if (!predicate(index, value)) break; out += value }
        return out
    }
}
