/*
 * Registers with email, password, an optional display name and a chosen language. The submission
 * is handed to registerSubmit inside a coroutine. The selected language is recomputed on every
 * composition from three sources: an explicit chip tap, then the preferredLocale from the
 * repository's app-state flow, then the system locale. Form fields are kept as MutableState
 * objects rather than delegated vars, so the same objects can be passed to registerSubmit, which
 * updates loading itself. The button sets loading and clears the error before launching.
 */
package com.soltetia.app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.core.i18n.SupportedLocale
import kotlinx.coroutines.launch

/**
 * Email registration with the language question; the chosen language is stored on the account.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    container: AppContainer,
    onSuccess: () -> Unit,
    onGoLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // Tied to this composition, so registerSubmit is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Collected only while the lifecycle is active. The value is null until the flow first emits,
    // so early frames fall back to the system locale.
    val appState by container.repository.observeAppState().collectAsStateWithLifecycle(initialValue = null)
    // The display name is never checked for emptiness, so registration can be submitted with it
    // blank.
    val displayName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    // Until the user picks one, the app's current language is the answer.
    var pickedLang by remember { mutableStateOf<SupportedLocale?>(null) }
    // Suppose nothing has been tapped and appState is still null: the system locale is shown as
    // selected. When appState emits, its preferredLocale takes over. Once a chip is tapped,
    // pickedLang wins over both.
    val selectedLang = pickedLang ?: appState?.preferredLocale ?: SupportedLocale.fromSystemLocale()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.auth_register_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                label = { Text(stringResource(R.string.auth_name_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Trimmed on each edit, so spaces at either end of the email are dropped.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it.trim() },
                label = { Text(stringResource(R.string.auth_email_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            // Kept exactly as typed, including spaces.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(stringResource(R.string.auth_password_label)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The label is plain text above the chips. Selection is shown only by the chips' own
            // state.
            Text(stringResource(R.string.auth_language_question), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per SupportedLocale entry, in declaration order. A tap stores
                // that entry in pickedLang, and the next composition recomputes selectedLang.
                SupportedLocale.entries.forEach { locale ->
                    FilterChip(
                        selected = selectedLang == locale,
                        onClick = { pickedLang = locale },
                        label = { Text(locale.nativeLabel) },
                    )
                }
            }
            // An empty string means no error. It is cleared on each press before registerSubmit
            // runs.
            if (errorMsg.value.isNotEmpty()) {
                Text(errorMsg.value, color = MaterialTheme.colorScheme.error)
            }
            // Enabled only when not loading, the email is not blank and the password is not empty.
            // Neither the name nor the language is checked here.
            Button(
                onClick = {
                    // registerSubmit clears loading itself on both outcomes.
                    errorMsg.value = ""
                    loading.value = true
                    scope.launch {
                        // selectedLang is passed as its value at the moment of the click. The text
                        // fields, loading and errorMsg are passed as state objects.
                        registerSubmit(container, selectedLang, email, password, displayName, onSuccess, loading, errorMsg)
                    }
                },
                enabled = !loading.value && email.value.isNotBlank() && password.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.auth_submit_register)) }
            // Switches to sign-in without carrying over what was typed here.
            TextButton(onClick = onGoLogin, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.auth_switch_to_login))
            }
        }
    }
}
