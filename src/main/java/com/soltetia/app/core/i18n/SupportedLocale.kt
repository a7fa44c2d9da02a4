package com.soltetia.app.core.i18n

import java.util.Locale

/**
 * The closed set of locales Soltetia ships. Each case maps to a BCP-47
 * language code.
 */
enum class SupportedLocale(
    /** BCP-47 / ISO-639-1 language code. */
    val code: String,
    /** Native-language label (never translated). */
    val nativeLabel: String,
) {
    /**
     * fromCode matches only es and pt explicitly; a new constant needs its own branch there or it
     * resolves to EN.
     */
    EN(code = "en", nativeLabel = "English"),
    ES(code = "es", nativeLabel = "Español"),
    PT(code = "pt", nativeLabel = "Português");

    companion object {
        /**
         * Resolve an arbitrary [raw] language tag (a BCP-47 tag like "es-MX",
         * a bare ISO code like "pt", or null) to one of the supported locales.
         *
         * Behavior:
         *  - null / blank            -> [EN] (safe default)
         *  - exact / prefix "en*"    -> [EN]
         *  - exact / prefix "es*"    -> [ES]
         *  - exact / prefix "pt*"    -> [PT]
         *  - anything else (fr, zh…) -> [EN] (unsupported locales fall back to
         *    English)
         *
         * Case-insensitive, tolerant of region/script suffixes ("pt-BR", "en-US",
         * "es-419") and of underscores ("pt_PT").
         */
        fun fromCode(raw: String?): SupportedLocale {
            // The root locale keeps lowercasing independent of the device language. Region and
            // script are cut at '-' then '_', e.g. " PT_br " -> "pt"; blank input becomes "" and
            // so maps to EN.
            val normalized = raw
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.substringBefore('-')
                ?.substringBefore('_')

            return when (normalized) {
                "es" -> ES
                "pt" -> PT
                // "en", null, blank, or any unsupported language all land here.
                else -> EN
            }
        }

        /**
         * Follow the given (by default the system) locale's language if it is
         * one we ship, otherwise English.
         */
        fun fromSystemLocale(locale: Locale = Locale.getDefault()): SupportedLocale =
            fromCode(locale.language)
    }
}
