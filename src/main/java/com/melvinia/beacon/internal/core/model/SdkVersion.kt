/*
 * Holds dotted version strings and compares them numerically.
 */
package com.melvinia.beacon.internal.core.model

/**
 * A dotted version such as "2.2.2"; compareTo gives -1, 0 or 1, part by part.
 */
data class SdkVersion(val value: String) : Comparable<SdkVersion> {

    override fun compareTo(other: SdkVersion): Int {
        val mine = parts()
        val theirs = other.parts()
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            // Missing parts count as 0, so "2.2" equals "2.2.0", and "2.10" is above "2.9" because
            // 10 > 9.
            val c = mine.getOrElse(i) { 0 }.compareTo(theirs.getOrElse(i) { 0 })
            if (c != 0) return if (c > 0) 1 else -1
        }
        return 0
    }

    /**
     * A part that is not a number reads as 0.
     */
    private fun parts() = value.split(".").map { it.toIntOrNull() ?: 0 }

    companion object {
        val DEFAULT = SdkVersion("0.0.0")
    }
}
