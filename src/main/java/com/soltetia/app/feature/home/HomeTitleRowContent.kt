/*
 * Builds the home screen's title row, which shows the brand mark beside a column holding the app
 * title and a one-line subtitle that also acts as a tap target. A single signed-in flag drives the
 * subtitle's text, its colour and which callback a tap fires. That flag is true when the observed
 * app state has a non-null loggedInUserId. Reading appState.value during composition makes the row
 * recompose whenever the state changes.
 */
package com.soltetia.app.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.soltetia.app.R
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.ui.components.SoltetiaBrandMark

@Composable
fun HomeTitleRowContent(
    onOpenSettings: () -> Unit,
    onOpenRegister: () -> Unit,
    appState: State<LocalAppState?>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SoltetiaBrandMark(size = 26.dp)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.home_title), style = MaterialTheme.typography.titleLarge)
            // A null state counts as signed out, the same as a null user id.
            val loggedIn = appState.value?.loggedInUserId != null
            // When signed out, the subtitle joins the offline text and the registration title with
            // a middle dot.
            val subtitle = if (loggedIn) {
                // If the user is signed in but no email is stored, the synced subtitle is shown
                // instead; for example, a set id with a null email shows that string.
                appState.value?.loggedInEmail ?: stringResource(R.string.home_subtitle_synced)
            } else {
                "${stringResource(R.string.home_subtitle_offline)} \u00b7 ${stringResource(
                    R.string.auth_register_title,
                )}"
            }
            // Signed-in users go to settings, others to registration.
            val handler = remember(loggedIn, onOpenSettings, onOpenRegister) {
                {
                    // The remember keys are loggedIn and both callbacks, so the cached lambda is
                    // rebuilt when any of them changes, and a tap never runs with an old flag or
                    // callback.
                    if (loggedIn) {
                        onOpenSettings()
                    } else {
                        onOpenRegister()
                    }
                }
            }
            // Limiting the subtitle to one line stops a long email from wrapping the row, and the
            // text is clickable in both states.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = if (loggedIn) {
                    // Signed-in text uses the muted variant colour, and the signed-out prompt uses
                    // the primary colour.
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.primary
                },
                maxLines = 1,
                modifier = Modifier.clickable(onClick = handler),
            )
        }
    }
}
