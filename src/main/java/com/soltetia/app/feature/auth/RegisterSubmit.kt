package com.soltetia.app.feature.auth

import androidx.compose.runtime.MutableState
import com.soltetia.app.AppContainer
import com.soltetia.app.core.i18n.SupportedLocale

/**
 * Reads the email, password and display name states at call time and registers them with the
 * selected locale; loading is cleared on both success and failure.
 */
suspend fun registerSubmit(container: AppContainer, selectedLang: SupportedLocale, email: MutableState<String>, password: MutableState<String>, displayName: MutableState<String>, onAuthenticated: () -> Unit, loading: MutableState<Boolean>, errorMsg: MutableState<String>) {
    // Any failure is caught here, and an exception with no message shows "Registration failed"
    // instead.
    runCatching { container.repository.registerByEmail(email.value, password.value, displayName.value, selectedLang) }
        .onSuccess { loading.value = false; onAuthenticated() }
        .onFailure { loading.value = false; errorMsg.value = it.message ?: "Registration failed" }
}
