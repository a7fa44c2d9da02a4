/*
 * Maps theme styles to stored string codes and parses them back.
 */
package com.soltetia.app.domain

enum class AppThemeStyle(val code: String) {
    CLASSIC("CLASSIC"),
    MODERN_NOIR("MODERN_NOIR"),
    BLOSSOM("BLOSSOM");

    companion object {
        fun fromCode(raw: String?): AppThemeStyle {
            // Matching ignores case, and null or unknown codes fall back to CLASSIC; for example,
            // "blossom" gives BLOSSOM.
            return entries.firstOrNull { it.code.equals(raw, ignoreCase = true) } ?: CLASSIC
        }
    }
}
