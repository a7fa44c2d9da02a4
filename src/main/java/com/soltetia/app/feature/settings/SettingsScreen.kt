/*
 * Draws the settings page as a scrolling column of titled cards over one observed app state. Each
 * choice or button writes through the repository or calls a navigation callback, and the chips and
 * account block then follow the new state when the flow emits it. Export results, sync results and
 * deletion errors are held in local Compose state and shown under their own section. The account
 * deletion dialog is drawn outside the Scaffold. It is driven by three flags: showDeleteConfirm,
 * deletingAccount and deleteError. The deletion routine changes them through setter lambdas.
 */
package com.soltetia.app.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.core.i18n.SupportedLocale
import com.soltetia.app.domain.AppThemeStyle
import kotlinx.coroutines.launch

/**
 * Settings: account, appearance, language, data export, archived history, Pro and legal,
 * introduction replay and local reset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    container: AppContainer,
    onRegister: () -> Unit,
    onSignIn: () -> Unit,
    onPaywall: () -> Unit,
    onReplayOnboarding: () -> Unit,
    onArchivedHistory: () -> Unit,
    onResetLocalData: () -> Unit,
    onBack: () -> Unit,
) {
    // The context is captured here because the coroutines below need it for getString and for the
    // exports, and composition locals cannot be read there.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = container.repository
    // appState is null until the first emission, so every reader below has to handle null. While
    // it is null, no theme or language chip is selected and the account block offers register and
    // sign-in.
    val appState by repository.observeAppState().collectAsStateWithLifecycle(initialValue = null)

    // This one is kept as a MutableState and not delegated, because the export functions receive
    // the state object itself and set its value when they finish.
    val exportFeedback = remember { mutableStateOf<String?>(null) }
    var syncMessage by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var deletingAccount by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }

    // A cancelled picker returns no Uri, and then nothing is written.
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { runCsvExport(container, context, uri, exportFeedback) }
    }
    // Works like the CSV launcher but asks for a JSON document. Both launchers write into the same
    // exportFeedback, so only the latest export's message is shown.
    val jsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { runJsonExport(container, context, uri, exportFeedback) }
    }

    // This is rebuilt on every recomposition. Its language follows the stored preferred locale and
    // falls back to the English code while the state is still loading or has no locale.
    val legalLinks = SettingsLegalLinks(
        onOpenPaywall = onPaywall,
        onOpenOnboarding = onReplayOnboarding,
        legalLang = appState?.preferredLocale?.code ?: SupportedLocale.EN.code,
        context = context,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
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
            // ── Account ──────────────────────────────────────────────────────
            SettingsSection(stringResource(R.string.settings_section_account)) {
                // A null email means no one is logged in. This choice switches the whole account
                // block between the sign-up buttons and the logged-in actions.
                val email = appState?.loggedInEmail
                if (email == null) {
                    Button(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.auth_register_title))
                    }
                    OutlinedButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.auth_login_title))
                    }
                } else {
                    Text(stringResource(R.string.settings_account) + ": " + email)
                    Button(
                        onClick = {
                            scope.launch {
                                // A thrown error counts as a failed sync, like a false answer.
                                val ok = runCatching { repository.syncNow() }.getOrDefault(false)
                                // The text is looked up with context.getString because
                                // stringResource can only be called during composition, not inside
                                // a coroutine.
                                syncMessage = context.getString(if (ok) R.string.sync_success else R.string.sync_error)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.settings_sync_now)) }
                    // The last sync result stays on screen until the next sync replaces it. It
                    // lives only in remembered state, so it does not survive leaving this screen.
                    syncMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    // Logging out only asks the repository. The block switches back to the sign-up
                    // buttons once the observed state carries no email.
                    OutlinedButton(
                        onClick = { scope.launch { repository.logout() } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.settings_logout)) }
                    // Any earlier deletion error is cleared before the dialog reopens. The button
                    // is disabled while a deletion is running, so a second request cannot start.
                    TextButton(
                        onClick = { deleteError = null; showDeleteConfirm = true },
                        enabled = !deletingAccount,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.settings_delete_account), color = MaterialTheme.colorScheme.error)
                    }
                }
                // This sits outside the if/else, so a deletion error stays visible whether or not
                // an email is present.
                deleteError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }

            // ── Appearance ───────────────────────────────────────────────────
            SettingsSection(stringResource(R.string.settings_section_appearance)) {
                Text(stringResource(R.string.theme_section_title), style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip pairs a theme value with its label. A chip counts as selected only
                    // when the stored style equals its value, so the highlight moves only after
                    // the repository write comes back through the flow.
                    listOf(
                        AppThemeStyle.CLASSIC to R.string.theme_classic,
                        AppThemeStyle.MODERN_NOIR to R.string.theme_modern_noir,
                        AppThemeStyle.BLOSSOM to R.string.theme_blossom,
                    ).forEach { (style, label) ->
                        FilterChip(
                            selected = appState?.themeStyle == style,
                            onClick = { scope.launch { repository.setThemeStyle(style) } },
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
            }

            // ── Language ─────────────────────────────────────────────────────
            SettingsSection(stringResource(R.string.settings_language)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The language chips work like the theme chips. They cover exactly these three
                    // locales, and none is highlighted while the state is null or holds another
                    // locale.
                    listOf(
                        SupportedLocale.EN to R.string.lang_english,
                        SupportedLocale.ES to R.string.lang_spanish,
                        SupportedLocale.PT to R.string.lang_portuguese,
                    ).forEach { (locale, label) ->
                        FilterChip(
                            selected = appState?.preferredLocale == locale,
                            onClick = { scope.launch { repository.setPreferredLocale(locale) } },
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
            }

            // ── Data ─────────────────────────────────────────────────────────
            SettingsSection(stringResource(R.string.settings_data_title)) {
                // The file name is only the suggestion the system picker starts with; the user
                // picks the final name and place.
                OutlinedButton(onClick = { csvLauncher.launch("soltetia-export.csv") }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.settings_export_csv))
                }
                OutlinedButton(onClick = { jsonLauncher.launch("soltetia-export.json") }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.settings_export_json))
                }
                // Shows whatever the last finished export put into exportFeedback, and shows
                // nothing until an export has reported.
                exportFeedback.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }

            // ── History ──────────────────────────────────────────────────────
            SettingsSection(stringResource(R.string.settings_section_history)) {
                OutlinedButton(onClick = onArchivedHistory, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.archived_history_title))
                }
                Text(
                    stringResource(R.string.settings_archived_history_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // ── Pro and legal ────────────────────────────────────────────────
            SettingsSection(stringResource(R.string.settings_section_pro_legal)) {
                Button(onClick = onPaywall, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.go_pro_cta))
                }
                Text(stringResource(R.string.settings_legal_title), style = MaterialTheme.typography.bodyMedium)
                // The legal block also holds the button that replays the introduction.
                with(legalLinks) { invoke() }
            }

            // The reset runs first and the callback only after it returns. The caller therefore
            // moves on only once the local data has been cleared, and the callback is skipped if
            // the reset throws.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        repository.resetLocalData()
                        onResetLocalData()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.settings_reset_local_data), color = MaterialTheme.colorScheme.error) }
        }
    }

    // The dialog is outside the Scaffold content so it can overlay the whole screen. It shows
    // whenever showDeleteConfirm is true, which the account button sets and the deletion routine
    // can clear.
    if (showDeleteConfirm) {
        // While deletingAccount is true, outside taps and back presses are ignored and both
        // buttons are disabled. The dialog can then close only through the setter passed to
        // runAccountDeletion.
        AlertDialog(
            onDismissRequest = { if (!deletingAccount) showDeleteConfirm = false },
            title = { Text(stringResource(R.string.delete_account_confirm_title)) },
            text = { Text(stringResource(R.string.delete_account_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        // runAccountDeletion expects the deleting flag raised before it runs.
                        deletingAccount = true
                        scope.launch {
                            // runAccountDeletion reports back only through these setters. It can
                            // lower the deleting flag, close the dialog and post an error text
                            // that appears under the account section.
                            runAccountDeletion(
                                container = container,
                                context = context,
                                onAccountDeleted = { },
                                setDeletingAccount = { deletingAccount = it },
                                setShowDeleteConfirm = { showDeleteConfirm = it },
                                setDeleteError = { deleteError = it },
                            )
                        }
                    },
                    enabled = !deletingAccount,
                ) { Text(stringResource(R.string.delete_account_confirm_cta)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }, enabled = !deletingAccount) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }
}

/**
 * Wraps a section in a full-width card: a bold title followed by the caller's content, all 8dp
 * apart. Because the content runs in ColumnScope, callers can use column modifiers.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}
