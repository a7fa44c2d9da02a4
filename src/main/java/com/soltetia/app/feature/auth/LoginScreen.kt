/*
 * Signs in with email and password through container.repository.loginByEmail. On success it calls
 * onSuccess; on failure it shows the exception's message. Each press clears the previous error,
 * sets loading for the length of the call, and clears loading on both outcomes so the button works
 * again. Navigation to password reset, registration and back goes through callbacks supplied by
 * the caller; the screen does nothing else for them.
 */
package com.soltetia.app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import kotlinx.coroutines.launch

/**
 * Email sign-in; the server's error message is shown as it comes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    container: AppContainer,
    onSuccess: () -> Unit,
    onGoRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onBack: () -> Unit,
) {
    // Tied to this composition, so a sign-in still running is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Held with remember only, so the typed values do not survive recreation of the host activity.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // An empty value is the "no error" state. Each press clears it before the request starts.
    var errorMsg by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.auth_login_title)) },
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
            // Trimmed on each edit, so spaces cannot appear at either end of the email.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim() },
                label = { Text(stringResource(R.string.auth_email_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            // Stored exactly as typed. Spaces are kept because a password can contain them.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.auth_password_label)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The error sits above the button, so it stays visible next to the action that caused
            // it.
            if (errorMsg.isNotEmpty()) {
                Text(errorMsg, color = MaterialTheme.colorScheme.error)
            }
            // Enabled only when not loading, the email has non-space text and the password has any
            // characters. This stops a second sign-in from starting while one is running.
            Button(
                onClick = {
                    errorMsg = ""
                    loading = true
                    scope.launch {
                        // loading is cleared before onSuccess runs. If the exception has no
                        // message, "Login failed" is shown.
                        runCatching { container.repository.loginByEmail(email, password) }
                            .onSuccess { loading = false; onSuccess() }
                            .onFailure { loading = false; errorMsg = it.message ?: "Login failed" }
                    }
                },
                enabled = !loading && email.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.auth_submit_login)) }
            // Calls the caller's callback directly, with no check on what was typed.
            TextButton(onClick = onForgotPassword, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.auth_forgot_link))
            }
            // Switches to registration. Text typed here is not passed along.
            TextButton(onClick = onGoRegister, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.auth_switch_to_register))
            }
        }
    }
}
