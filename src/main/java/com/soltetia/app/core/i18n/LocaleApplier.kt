package com.soltetia.app.core.i18n

/**
 * The seam for applying + persisting the active locale, so callers need not
 * depend on Android types directly.
 */
interface LocaleApplier {
    /**
     * Activate [locale] and persist it so the choice survives process death.
     */
    fun apply(locale: SupportedLocale)
}
