/*
 * Renders the home screen's empty state and forwards its create click to requestCreateHabit. The
 * composable only reads strings and the values passed in; the gate decision and any ad prompt go
 * through requestCreateHabit and the pendingAdGate state it receives.
 */
package com.soltetia.app.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.Habit
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.RewardedActionType

/**
 * Empty state of the home list: a short explanation, a create button that goes through the same
 * create-habit gate as the FAB, and a link to the paywall.
 */
@Composable
internal fun EmptyHabitsContent(
    appState: LocalAppState?,
    habits: List<Habit>,
    container: AppContainer,
    onCreateHabit: () -> Unit,
    onOpenPaywall: () -> Unit,
    pendingAdGate: MutableState<RewardedActionType?>,
) {
    // A centred, padded column that fills the parent's width and wraps its content in height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.home_empty_title),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.home_empty_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The click passes the appState and habits read at this composition; this composable never
        // reads pendingAdGate or habits itself and only hands them on.
        Button(
            onClick = { requestCreateHabit(appState, habits, container, onCreateHabit, pendingAdGate) },
        ) {
            Text(stringResource(R.string.action_new_habit))
        }
        // The paywall link passes through no gate and just calls onOpenPaywall.
        TextButton(onClick = onOpenPaywall) {
            Text(stringResource(R.string.go_pro_cta))
        }
    }
}
