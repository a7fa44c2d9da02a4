package com.soltetia.app.core.i18n

import android.content.Context
import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * Android implementation of [LocaleApplier]. Delegates to AppCompatDelegate's
 * per-app language support to switch the app locale.
 *
 * - Persists the user's explicit choice in SharedPreferences so it survives
 *   process death.
 * - The saved choice can be re-applied synchronously via
 *   [applySavedLocaleIfPresent].
 */
class AndroidLocaleApplier(private val context: Context) : LocaleApplier {

    /**
     * Bound to applicationContext so the preferences never hold on to a shorter-lived Context
     * passed in; opened only on first use.
     */
    private val prefs: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    override fun apply(locale: SupportedLocale) {
        // Always persist the explicit user choice (overrides prior + system).
        prefs.edit().putString(KEY_LOCALE, locale.code).apply()

        // toLanguageTags joins the whole list and is empty while following the system, so "en-US"
        // or "" differs from "en" and still triggers a switch.
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (current != locale.code) {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(locale.code)
            )
        }
    }

    /**
     * Re-assert a previously saved locale explicitly (e.g. on process restart
     * before the UI is composed). Does nothing if no locale was saved or the
     * saved one is already active.
     */
    fun applySavedLocaleIfPresent() {
        // Nothing saved means the system locale stays in effect.
        val code = prefs.getString(KEY_LOCALE, null) ?: return
        // An unrecognised stored code resolves to EN rather than failing.
        val locale = SupportedLocale.fromCode(code)
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (current != locale.code) {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(locale.code)
            )
        }
    }

    companion object {
        private const val PREFS_NAME = "soltetia_locale_prefs"
        private const val KEY_LOCALE = "preferred_locale"
    }
}
